/*
 * Checks the app's home-screen widgets and exam reminders through Robolectric shadows. Widgets are
 * created on the shadow AppWidgetManager, which runs the provider; the inflated views are read for
 * text and clicked to capture the started activity's extras. Providers and the alarm scheduler
 * work on other threads, so checks poll with waitFor, and broadcasts the system would deliver are
 * passed to the provider or receiver by hand. Data goes straight into Room before widgets or
 * alarms read it, and process state is reset after each test.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.work.WorkManager

import com.example.data.AppDatabase
import com.example.data.Exam
import com.example.data.StudySession
import com.example.util.AlarmScheduler
import com.example.util.StudyReminderReceiver
import com.example.widget.ExamWidgetProvider
import com.example.widget.PomodoroWidgetProvider
import com.example.widget.QuickNoteWidgetProvider
import com.example.widget.StreakWidgetProvider

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsAndRemindersTest {
    /**
     * A getter, so the shadow is taken from the current application on every use.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val hour = 60 * 60 * 1000L

    /**
     * Reads from the widget's current inflated view, which reflects the provider's latest update.
     */
    private fun text(widgetId: Int, viewId: Int) = widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    /** Providers update from Dispatchers.IO onto the shown view, action by action; the tap is set last. */
    private fun updated(widgetId: Int, rootId: Int) = widgets.getViewFor(widgetId).findViewById<View>(rootId)!!.hasOnClickListeners()

    private fun clickAndGetStartedExtras(widgetId: Int, viewId: Int): Set<String> {
        widgets.getViewFor(widgetId).findViewById<View>(viewId)!!.performClick()
        // nextStartedActivity removes the intent it returns, so each click is checked against its
        // own start.
        return shadowOf(app).nextStartedActivity.extras!!.keySet()
    }

    private fun insertExam(name: String, examDate: Long) = runBlocking {
        AppDatabase.getDatabase(app).examDao().insert(Exam(name = name, subjectName = "Biology", examDate = examDate))
    }

    @After
    fun tearDown() = resetProcessState()

    @Test
    fun examWidgetShowsTheNearestExamAndOpensCalendar() {
        val empty = widgets.createWidget(ExamWidgetProvider::class.java, R.layout.widget_exam)
        // With no exams stored, the widget shows a placeholder instead of staying blank.
        waitFor { text(empty, R.id.widget_exam_name) == "No upcoming exams" }
        insertExam("Later exam", System.currentTimeMillis() + 100 * hour)
        insertExam("Cell biology", System.currentTimeMillis() + 30 * hour + 60_000)
        // 100 hours ahead, 30 hours plus a minute ahead, and 13 hours past: the nearest upcoming
        // one is Cell biology, and the past exam must be skipped.
        insertExam("Old exam", System.currentTimeMillis() - 13 * hour)
        val id = widgets.createWidget(ExamWidgetProvider::class.java, R.layout.widget_exam)
        waitFor { updated(id, R.id.widget_exam_root) && text(id, R.id.widget_exam_name) == "Cell biology" }
        // 30 hours is 1 day and 6 hours; the extra minute keeps the countdown from dropping to 5h
        // while the test runs.
        assertEquals("1 d 6h left", text(id, R.id.widget_exam_countdown))
        assertTrue(text(id, R.id.widget_exam_subject).startsWith("Biology \u2022 "))
        assertTrue(clickAndGetStartedExtras(id, R.id.widget_exam_root).contains("OPEN_CALENDAR"))
    }

    @Test
    fun enablingTheExamWidgetSchedulesTheDailyRefresh() {
        ExamWidgetProvider().onEnabled(app)
        // The unique work name ensures exactly one refresh entry exists.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("exam_widget_daily_refresh").get().size)
    }

    @Test
    fun pomodoroWidgetButtonStartsPausesAndResumes() {
        val id = widgets.createWidget(PomodoroWidgetProvider::class.java, R.layout.widget_pomodoro)
        assertEquals("Start (25m)", text(id, R.id.widget_pomo_btn_toggle))
        // Each click sends a broadcast that is delivered by hand, then the button label is read:
        // from the start, three clicks cycle through Pause, Resume and Pause.
        val labels = List(3) {
            widgets.getViewFor(id).findViewById<View>(R.id.widget_pomo_btn_toggle)!!.performClick()
            // The system's part: the click's broadcast reaches the provider.
            PomodoroWidgetProvider().onReceive(app, shadowOf(app).broadcastIntents.last())
            text(id, R.id.widget_pomo_btn_toggle)
        }
        assertEquals(listOf("Pause", "Resume", "Pause"), labels)
        // No looper time passes between clicks, so the time stays at 25:00.
        assertEquals("25:00", text(id, R.id.widget_pomo_time))
        assertTrue(clickAndGetStartedExtras(id, R.id.widget_pomodoro_root).contains("OPEN_POMODORO"))
    }

    @Test
    fun quickNoteWidgetOpensTheQuickNote() {
        val id = widgets.createWidget(QuickNoteWidgetProvider::class.java, R.layout.widget_quick_note)
        assertTrue(clickAndGetStartedExtras(id, R.id.widget_btn_new_note).contains("OPEN_QUICK_NOTE"))
    }

    @Test
    fun streakWidgetCountsConsecutiveStudyDays() {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        runBlocking {
            // Yesterday, the day before and, after a gap, four days ago; none today yet.
            for (daysAgo in listOf(1, 2, 4)) {
                // Each day is taken from a clone, so the base calendar stays at today.
                val day = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.time
                AppDatabase.getDatabase(app).studyDao().insertSession(StudySession(0, 0, "Math", 1500, sdf.format(day), 0, true, emptyList()))
            }
        }
        val id = widgets.createWidget(StreakWidgetProvider::class.java, R.layout.widget_streak)
        // As after a finished pomodoro: called with no ids, it finds its own.
        StreakWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), IntArray(0))
        // Waits for both the tap and the count, since the tap is set last. A streak of 2 covers
        // yesterday and the day before; the gap three days ago stops it, and no session today does
        // not break it.
        waitFor { updated(id, R.id.widget_streak_root) && text(id, R.id.widget_streak_count) == "2" }
        assertTrue(clickAndGetStartedExtras(id, R.id.widget_streak_root).contains("OPEN_STREAK"))
    }

    @Test
    fun remindersAreSetADayBeforeUpcomingExamsAndPostANotification() {
        val examDate = System.currentTimeMillis() + 72 * hour
        insertExam("Genetics", examDate)
        // The day-before time of the 10-hour exam has already passed, so no alarm is expected for
        // it.
        insertExam("Tomorrow morning", System.currentTimeMillis() + 10 * hour)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        AlarmScheduler.setupAllAlarms(app)
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        // A second pass must not add a duplicate; the sleep gives it time to run before single()
        // checks.
        AlarmScheduler.setupAllAlarms(app)
        Thread.sleep(300)
        val alarm = alarms.scheduledAlarms.single()
        // 72 hours ahead minus 24 puts the reminder 48 hours from now.
        assertEquals(examDate - 24 * hour, alarm.triggerAtMs)

        // The system's part: the alarm's broadcast reaches the receiver.
        StudyReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Exam tomorrow: Genetics", shadowOf(notification).contentTitle)
        // Tapping the notification must lead to the reminders route in MainActivity.
        assertTrue(shadowOf(notification.contentIntent).savedIntent.getBooleanExtra("OPEN_REMINDERS", false))
    }
}
