/*
 * Hosts the app's single Compose screen: a bottom navigation bar whose five tabs switch between
 * views that all share one StudyViewModel, with modal dialogs drawn over the current view.
 * Incoming Intents are routed to a tab by handleIntent, which a LaunchedEffect keyed on the
 * current Intent triggers. onNewIntent updates both the activity's intent and a Compose state
 * holder, so a later Intent triggers that routing again. On start the screen sets up alarms and
 * checks notification and exact-alarm permission, then shows at most one rationale dialog that
 * either requests the permission or opens system settings. The Pomodoro alarm dialog is driven by
 * state collected from PomodoroService, not by the view model.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.service.PomodoroService
import com.example.ui.components.AiExplainerDialog
import com.example.ui.components.DistractionReviewDialog
import com.example.ui.components.DistractionTagPickerDialog
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.views.CalendarView
import com.example.ui.views.HomeView
import com.example.ui.views.SettingsView
import com.example.ui.views.StudyView
import com.example.ui.views.ToolsView
import com.example.util.AlarmScheduler
import com.example.viewmodel.StudyViewModel

/**
 * Only onNewIntent writes newIntent. The field starts as null in each new activity instance, so
 * after a recreation it is null until another Intent arrives.
 */
class MainActivity : ComponentActivity() {
    // Compose state, so that an Intent delivered to this singleTop activity recomposes and is routed.
    private val newIntent = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Initialize local scheduling system
        AlarmScheduler.setupAllAlarms(applicationContext)

        setContent {
            // viewModel() scopes the view model to this activity, so it and its currentTab survive
            // configuration changes, while remembered local state below does not.
            val viewModel: StudyViewModel = viewModel()
            val isDarkMode = viewModel.isDarkMode
            val dynamicColor = viewModel.dynamicColorEnabled
            val context = LocalContext.current

            // Falls back to the launch Intent when no new Intent has arrived yet.
            val currentIntent = newIntent.value ?: intent
            // Keyed on the Intent read at composition time, so the routing runs on first
            // composition and again for each Intent that onNewIntent delivers, but not when a
            // configuration change recreates the activity and the view model keeps the tab.
            LaunchedEffect(currentIntent) {
                // This reads the activity's intent property rather than currentIntent. That still
                // gets the latest Intent because onNewIntent calls setIntent first. A fresh launch
                // has a null savedInstanceState, so it routes; a recreation keeps the bundle and
                // has a null newIntent, so it skips.
                if (savedInstanceState == null || newIntent.value != null) handleIntent(intent, viewModel)
            }

            // Listen to Pomodoro state for alarm triggers
            val pomoServiceState by PomodoroService.pomodoroState.collectAsState()

            // These two values are remembered only within this composition. After a recreation
            // they reset, and the permission check below runs again and sets them afresh.
            var showPermissionRationale by remember { mutableStateOf(false) }
            var permissionType by remember { mutableStateOf("notifications") } // "notifications" or "exact_alarm"

            // The launcher is registered during composition, as the activity result API requires.
            // On a grant, alarms are set up again through the composable's context; a denial does
            // nothing.
            val notificationLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                if (isGranted) {
                    // Permission granted, refresh system alarms
                    AlarmScheduler.setupAllAlarms(context)
                }
            }

            // Keyed on Unit, so this runs once each time the content is first composed. It sets at
            // most one permission type, because each branch sets the flag at most once and
            // returns.
            LaunchedEffect(Unit) {
                // On API 33 and above, notification permission is checked first. The exact-alarm
                // check runs only when notifications are already granted, so a user missing both
                // sees the notification rationale first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val hasNotif = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

                    if (!hasNotif) {
                        permissionType = "notifications"
                        showPermissionRationale = true
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // If the alarm service comes back null or not as an AlarmManager, canExact
                        // defaults to true and no exact-alarm rationale is shown.
                        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                        val canExact = alarmManager?.canScheduleExactAlarms() ?: true
                        if (!canExact) {
                            permissionType = "exact_alarm"
                            showPermissionRationale = true
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                    val canExact = alarmManager?.canScheduleExactAlarms() ?: true
                    if (!canExact) {
                        permissionType = "exact_alarm"
                        showPermissionRationale = true
                    }
                }
            }

            MyApplicationTheme(darkTheme = isDarkMode, dynamicColor = dynamicColor) {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        NavigationBar(
                            modifier = Modifier.testTag("main_bottom_nav"),
                            containerColor = MaterialTheme.colorScheme.surfaceContainer
                        ) {
                            // Each entry holds the tab index, its label and a filled/outlined icon
                            // pair. The indices must match the when branches below, which render
                            // the tab content.
                            val tabs = listOf(
                                Triple(0, "Home", Icons.Filled.Home to Icons.Outlined.Home),
                                Triple(1, "Study", Icons.Filled.Timer to Icons.Outlined.Timer),
                                Triple(2, "Tools", Icons.Filled.Calculate to Icons.Outlined.Calculate),
                                Triple(3, "Calendar", Icons.Filled.CalendarMonth to Icons.Outlined.CalendarMonth),
                                Triple(4, "Settings", Icons.Filled.Settings to Icons.Outlined.Settings)
                            )

                            // The Triple is destructured into index, title and the icon pair. The
                            // filled icon and bold label mark the selected tab.
                            tabs.forEach { (index, title, icons) ->
                                val selected = viewModel.currentTab == index
                                // A tap writes currentTab directly on the view model. The tag
                                // nav_tab_N uses the same index, so tests can find each tab by
                                // number.
                                NavigationBarItem(
                                    selected = selected,
                                    onClick = { viewModel.currentTab = index },
                                    icon = {
                                        val (filledIcon, outlinedIcon) = icons
                                        Icon(
                                            imageVector = if (selected) filledIcon else outlinedIcon,
                                            contentDescription = title
                                        )
                                    },
                                    label = {
                                        Text(
                                            text = title,
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    modifier = Modifier.testTag("nav_tab_$index")
                                )
                            }
                        }
                    }
                ) { innerPadding ->
                    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        // If currentTab holds a value outside 0..4, no branch matches, and only
                        // the bar and any open dialogs are shown.
                        when (viewModel.currentTab) {
                            0 -> HomeView(viewModel)
                            1 -> StudyView(viewModel)
                            2 -> ToolsView(viewModel)
                            3 -> CalendarView(viewModel)
                            4 -> SettingsView(viewModel)
                        }

                        // ALARM DIALOG: shown while the Pomodoro alarm is ringing
                        if (pomoServiceState.isAlarmRinging) {
                            // The dialog stays composed while isAlarmRinging is true, so it closes
                            // only when the service state changes, not from local state.
                            PomodoroAlarmRingingDialog(
                                isBreak = pomoServiceState.isBreak,
                                onDismiss = {
                                    PomodoroService.dismissAlarm(context)
                                },
                                onStartBreak = {
                                    PomodoroService.startBreak(context, viewModel.pomodoroBreakMinutes * 60)
                                }
                            )
                        }

                        // MODAL INTERACTION: Tap-first distraction picker
                        if (viewModel.showDistractionTagPicker) {
                            // The tag is recorded before the picker flag is cleared. Dismissing
                            // without a choice only hides the picker.
                            DistractionTagPickerDialog(
                                onTagSelected = { tag ->
                                    viewModel.recordDistraction(tag)
                                    viewModel.showDistractionTagPicker = false
                                },
                                onDismiss = { viewModel.showDistractionTagPicker = false }
                            )
                        }

                        // MODAL DASHBOARD: Session review
                        val latestReview = viewModel.latestSessionReview
                        // latestReview is copied to a local value so the null check smart-casts
                        // it. If the flag is set but no review exists, the dialog is not shown.
                        if (viewModel.showDistractionReviewDialog && latestReview != null) {
                            DistractionReviewDialog(
                                session = latestReview,
                                onDismiss = { viewModel.showDistractionReviewDialog = false }
                            )
                        }

                        // AI INTERACTION: Concept Explainer
                        if (viewModel.showExplainerDialog) {
                            AiExplainerDialog(
                                viewModel = viewModel,
                                onDismiss = { viewModel.showExplainerDialog = false }
                            )
                        }

                        // PERMISSION RATIONALE DIALOG: Alerts student of missing notification or exact alarm states
                        if (showPermissionRationale) {
                            // permissionType chooses the icon, title, body text and confirm label
                            // together. Both dismissing and Maybe Later only hide the dialog, and
                            // it is not shown again in this composition.
                            AlertDialog(
                                onDismissRequest = { showPermissionRationale = false },
                                icon = {
                                    Icon(
                                        imageVector = if (permissionType == "notifications") Icons.Default.NotificationsActive else Icons.Default.Alarm,
                                        contentDescription = null,
                                        modifier = Modifier.size(32.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                },
                                title = {
                                    Text(
                                        text = if (permissionType == "notifications") "Enable Study Reminders" else "Enable Exact Study Alarms",
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                },
                                text = {
                                    Text(
                                        text = if (permissionType == "notifications") {
                                            "To notify you of scheduled study sessions, exam countdowns, and pomodoro break transitions, AryNotes needs notification permission."
                                        } else {
                                            "To ensure alarms ring at the exact minute even when your screen is locked or in battery saver mode, please enable Exact Alarms in Android Settings."
                                        },
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                },
                                confirmButton = {
                                    Button(onClick = {
                                        showPermissionRationale = false
                                        if (permissionType == "notifications") {
                                            // The notifications type is only set on API 33 and
                                            // above, and this guard keeps the launch to the
                                            // versions where POST_NOTIFICATIONS is a runtime
                                            // permission.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                            }
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                // Tries the exact-alarm settings screen for this
                                                // package first. If starting it throws any
                                                // Exception, it opens the app details settings
                                                // screen instead.
                                                try {
                                                    // This local intent hides the activity's intent
                                                    // property inside this block.
                                                    val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                                                        data = Uri.parse("package:${context.packageName}")
                                                    }
                                                    context.startActivity(intent)
                                                } catch (e: Exception) {
                                                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                                        data = Uri.parse("package:${context.packageName}")
                                                    }
                                                    context.startActivity(intent)
                                                }
                                            }
                                        }
                                    }) {
                                        // On the notifications path the system permission prompt
                                        // follows the tap, and on the exact-alarm path a settings
                                        // screen opens. The flag is cleared first in the click
                                        // handler either way.
                                        Text(if (permissionType == "notifications") "Allow Notifications" else "Open Settings")
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { showPermissionRationale = false }) {
                                        Text("Maybe Later")
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * setIntent comes first, so handleIntent, which reads the activity's intent property, sees
     * this Intent. Setting newIntent then changes the LaunchedEffect key and makes newIntent.value
     * non-null, which passes the routing guard.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        newIntent.value = intent
    }

    /**
     * The first matching extra decides the tab, checked in order: Pomodoro, quick note, streak,
     * then calendar-related. A missing extra reads as false. An Intent with none of them leaves
     * the current tab unchanged.
     */
    private fun handleIntent(intent: Intent?, viewModel: StudyViewModel) {
        if (intent == null) return
        when {
            intent.getBooleanExtra("OPEN_POMODORO", false) -> {
                viewModel.currentTab = 1
            }
            // This is the only route that also opens a dialog: it switches to Home and sets the
            // quick-note flag.
            intent.getBooleanExtra("OPEN_QUICK_NOTE", false) -> {
                viewModel.currentTab = 0
                viewModel.showQuickNoteDialog = true
            }
            intent.getBooleanExtra("OPEN_STREAK", false) -> {
                viewModel.currentTab = 0
            }
            // Any one of these three extras switches to the Calendar tab at index 3.
            intent.getBooleanExtra("OPEN_EXAMS", false) ||
            intent.getBooleanExtra("OPEN_CALENDAR", false) ||
            intent.getBooleanExtra("OPEN_REMINDERS", false) -> {
                viewModel.currentTab = 3
            }
        }
    }
}
