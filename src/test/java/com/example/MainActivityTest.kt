/*
 * Drives MainActivity end to end under Robolectric through its Compose UI. Each test launches the
 * activity with chosen notification and exact-alarm grants, finds nodes by text or by the
 * nav_tab_N tags, clicks and types, and checks both the screen and the StudyViewModel taken from
 * the activity. Room, the pomodoro timer and the explainer's HTTP calls answer off the main
 * thread, so the tests poll with waitUntil or waitFor, or advance the main looper. After each test
 * the scenario is closed and process-wide state is reset, so the next test starts with a new
 * database and view model factory.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario

import com.example.data.AppDatabase
import com.example.data.Exam
import com.example.service.PomodoroService
import com.example.viewmodel.StudyViewModel

import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import stubs.GeminiStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule launches nothing itself, so each test can set permissions before calling
     * launch().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until launch(); tests that relaunch close the old scenario first, and tearDown closes
     * whichever one is current.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(notifications: Boolean = true, exactAlarms: Boolean = true) {
        // The grant is made before the activity starts, so the activity's own check sees it; with
        // notifications = false, POST_NOTIFICATIONS stays denied.
        if (notifications) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Sets what canScheduleExactAlarms reports, which decides whether the exact-alarm banner
        // appears.
        ShadowAlarmManager.setCanScheduleExactAlarms(exactAlarms)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun viewModel(): StudyViewModel {
        lateinit var vm: StudyViewModel
        // onActivity runs the block on the main thread before returning, and ViewModelProvider on
        // the activity gives the same instance the screens use.
        scenario!!.onActivity { vm = ViewModelProvider(it)[StudyViewModel::class.java] }
        return vm
    }

    private fun tab(index: Int) = compose.onNodeWithTag("nav_tab_$index").performClick()

    private fun text(text: String) = compose.onNodeWithText(text, substring = true)

    // Screens scroll; dialogs do not.
    private fun scrolledTo(text: String, substring: Boolean = true) =
        compose.onNodeWithText(text, substring = substring).apply { runCatching { performScrollTo() } }

    /**
     * Labels are matched exactly, because onNodeWithText fails when more than one node matches.
     */
    private fun type(label: String, input: String) = scrolledTo(label, substring = false).performTextInput(input)

    private fun click(text: String, substring: Boolean = true) = scrolledTo(text, substring).performClick()

    /**
     * Waits up to 10 seconds for at least one node containing the text; unlike onNodeWithText, it
     * accepts several matches.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @After
    fun tearDown() {
        scenario?.close()
        // Without this reset, the next test's application would get this test's database and view
        // model factory.
        resetProcessState()
    }

    @Test
    fun eachTabShowsItsScreen() {
        runBlocking {
            // Inserted before launch, so the startup scheduling sees an exam three days ahead;
            // this gives the single alarm awaited below.
            AppDatabase.getDatabase(app).examDao().insert(Exam(name = "Optics", subjectName = "Physics", examDate = System.currentTimeMillis() + 72 * 3_600_000L))
        }
        launch()
        // The start sets up the study reminders.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // waitFor pumps the main looper, because the alarms are set from work on other threads.
        waitFor { alarms.scheduledAlarms.size == 1 }
        text("Pomodoros today: 0").assertExists()
        // The test visits tabs 1 to 4, then returns to 0, checking one text that only that screen
        // shows.
        tab(1)
        text("25:00").assertExists()
        tab(2)
        text("AI Concept Explainer").assertExists()
        tab(3)
        text("Add exam").assertExists()
        tab(4)
        text("Dark mode").assertExists()
        tab(0)
        text("Quick note").assertExists()
    }

    @Test
    fun intentsRouteToTheirTabs() {
        launch()
        // Pairs of launch extra and expected tab index: the streak and quick note extras go to
        // Home (0), while calendar, exams and reminders all go to the calendar tab (3).
        val routes = listOf("OPEN_POMODORO" to 1, "OPEN_CALENDAR" to 3, "OPEN_STREAK" to 0, "OPEN_EXAMS" to 3,
            "OPEN_REMINDERS" to 3, "OPEN_QUICK_NOTE" to 0)
        for ((extra, expectedTab) in routes) {
            // As the system delivers a new Intent to this singleTop activity.
            scenario!!.onActivity {
                // onNewIntent is protected, so it is called by reflection with an Intent carrying
                // only the one extra.
                ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent",
                    ClassParameter.from(Intent::class.java, Intent.makeMainActivity(it.componentName).putExtra(extra, true)))
            }
            // Lets recomposition and the routing finish before currentTab is read.
            compose.waitForIdle()
            // The extra is the failure message, so a wrong route names itself.
            assertEquals(extra, expectedTab, viewModel().currentTab)
        }
        // The last route, OPEN_QUICK_NOTE, leaves the quick note dialog open, shown by its Save
        // button.
        text("Save").assertExists()
        click("Cancel")
        // Started from a widget, then rotated: the tab that the user chose stays and the Intent is not routed again.
        scenario!!.close()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("OPEN_QUICK_NOTE", true))
        // Closes the quick note that the launch extra opened, before settings is chosen.
        click("Cancel")
        tab(4)
        scenario!!.recreate()
        compose.waitForIdle()
        assertEquals(4, viewModel().currentTab)
        // No Save node means the quick note dialog did not reopen after recreate().
        compose.onAllNodesWithText("Save").assertCountEquals(0)
    }

    @Test
    fun missingPermissionsAreExplained() {
        // Only notifications are denied here; exact alarms keep their default of allowed.
        launch(notifications = false)
        text("Enable Study Reminders").assertExists()
        click("Allow Notifications")
        scenario!!.onActivity {
            // The button must ask the system for the permission, not just hide the banner.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions[0])
        }
        scenario!!.close()
        // Notifications are granted this time, so only the exact-alarm banner can show.
        launch(exactAlarms = false)
        text("Enable Exact Study Alarms").assertExists()
        click("Open Settings")
        // The button opens the system screen for granting exact alarms.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun pomodoroCountsDownLogsDistractionsRingsAndStartsBreak() {
        // One-minute work and two-minute break; commit() writes synchronously, so the values are
        // stored before launch reads them.
        app.getSharedPreferences("study_prefs", 0).edit()
            .putInt(StudyViewModel.KEY_WORK_MINUTES, 1).putInt(StudyViewModel.KEY_BREAK_MINUTES, 2).commit()
        launch()
        tab(1)
        type("New subject", "Physics")
        click("Add subject")
        waitForText("Physics")
        // Exact match selects the subject entry itself.
        click("Physics", substring = false)
        click("Start", substring = false)
        // Robolectric does not start the requested service on its own.
        startRequestedPomodoroService()
        // 01:00 comes from the one-minute work setting.
        text("01:00").assertExists()
        click("Log distraction")
        click("Noise")
        text("Distractions: 1").assertExists()
        // Advances the main looper clock by 10 s. 60 − 10 gives 50 left, but 51 is also accepted,
        // in case the last tick has not yet run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // Minutes are fixed at 00, which holds because under a minute remains.
        val left = String.format(Locale.US, "00:%02d", PomodoroService.pomodoroState.value.remainingSeconds)
        assertTrue(left, left == "00:50" || left == "00:51")
        text(left).assertExists()
        click("Pause")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After five paused seconds, the display has not moved.
        text(left).assertExists()
        click("Resume")
        // 55 more seconds covers the 50 or 51 left, so the session ends and the review dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        text("Focus session complete!").assertExists()
        text("Subject: Physics").assertExists()
        text("Noise: 1").assertExists()
        click("Close")
        click("Start Break")
        // The two-minute break setting gives 2 × 60 = 120 seconds.
        assertEquals(120, PomodoroService.pomodoroState.value.remainingSeconds)
        // Exact match, so the "Start Break" text does not count.
        compose.onNodeWithText("Break").assertExists()
    }

    @Test
    fun quickNoteIsSavedAndBlankRefused() {
        launch()
        click("Quick note")
        click("Save")
        // A blank note is refused with a message instead of being stored.
        text("Write something first").assertExists()
        type("Note", "Bring calculator")
        click("Save")
        waitForText("Bring calculator")
    }

    @Test
    fun calendarAddsTasksForTheDateAndExamsWithDaysLeft() {
        launch()
        tab(3)
        type("New task", "Revise algebra")
        click("Add task")
        waitForText("Revise algebra")
        // The new task's checkbox is taken as the first toggleable node on the calendar screen.
        compose.onAllNodes(isToggleable())[0].performClick()
        // Completion is written through Room, so the test polls the view model; single() also
        // checks that the date holds exactly one task.
        compose.waitUntil(10_000) { viewModel().tasksForSelectedDate.value.single().isCompleted }
        click("Next")
        // Tasks are listed per selected date, so moving to the next date must drop the task.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Revise algebra")).fetchSemanticsNodes().isEmpty() }

        type("Exam name", "Chemistry final")
        // Month 13 and day 40 cannot parse, so the exam is refused with the format hint.
        type("Date (yyyy-MM-dd)", "2026-13-40")
        click("Add exam")
        text("Enter the date as yyyy-MM-dd").assertExists()
        val inTenDays = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 10) }.time
        compose.onNodeWithText("2026-13-40").performTextClearance()
        // Locale.US keeps the digits ASCII, so the yyyy-MM-dd input parses whatever the device
        // locale is.
        type("Date (yyyy-MM-dd)", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(inTenDays))
        click("Add exam")
        // A date ten calendar days ahead must read as "10 days left".
        waitForText("10 days left")
        text("Chemistry final").assertExists()
    }

    @Test
    fun explainerAnswersFromTheApiAndReportsProblems() {
        val gemini = GeminiStub.start()
        app.getSharedPreferences("study_prefs", 0).edit()
            .putString(StudyViewModel.KEY_GEMINI_BASE_URL, "http://127.0.0.1:${gemini.address.port}").commit()
        launch()
        tab(2)
        click("AI Concept Explainer")
        click("Explain", substring = false)
        // An empty concept is rejected before any request is sent.
        text("Please enter a concept to explain.").assertExists()
        type("Concept", "entropy")
        click("Explain", substring = false)
        // The awaited reply contains the prompt built from the typed concept, showing the request
        // reached the server.
        waitForText("You asked: Explain the concept \"entropy\"")
        gemini.stop(0)
        // With the server stopped, the request fails and must be reported as unreachable, not left
        // pending.
        click("Explain", substring = false)
        waitForText("Could not reach the AI service")
    }

    @Test
    fun settingsSurviveARestart() {
        launch()
        tab(4)
        // The first toggle on the settings screen is dark mode, and the first "+" raises work
        // minutes from 25 to 26.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodesWithText("+")[0].performClick()
        scenario!!.close()
        // A fresh launch must read both values back from storage.
        launch()
        val vm = viewModel()
        assertEquals(true, vm.isDarkMode)
        assertEquals(26, vm.pomodoroWorkMinutes)
    }
}
