/*
 * Exercises StudyViewModel directly against the Robolectric application and a real Room database.
 * The tests cover a full pomodoro run through PomodoroService, weekly hours and streak from saved
 * sessions, per-date task lists and the distraction insight text. Database and flow results arrive
 * from other threads, so checks use waitFor or first() with a predicate, and the pomodoro clock is
 * advanced by idling the main looper. Process state is reset after each test, so counts and
 * sessions start empty.
 */
package com.example

import android.os.Looper

import com.example.data.StudySession
import com.example.service.PomodoroService
import com.example.viewmodel.StudyViewModel

import java.time.Duration
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyViewModelTest {
    @After
    fun tearDown() = resetProcessState()

    @Test
    fun completedPomodoroIsCountedSavedAndReviewed() {
        val vm = StudyViewModel(app)
        // Recorded before the service starts, so both belong to the session being completed.
        vm.recordDistraction("Phone")
        vm.recordDistraction("Phone")
        PomodoroService.start(app, 2, 0, false, "Focus Session")
        startRequestedPomodoroService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val today = vm.sdfDay.format(Date())
        // The daily count lives in preferences under pomo_completed_ plus the sdfDay key for
        // today.
        assertEquals(1, vm.prefs.getInt("pomo_completed_$today", 0))
        val review = vm.latestSessionReview!!
        // The review reports 1500 seconds, which is 25 minutes.
        assertEquals(1500L, review.totalSeconds)
        assertEquals(listOf("Phone", "Phone"), review.distractions.map { it.tag })
        assertTrue(vm.showDistractionReviewDialog)
        // The live counter is reset, while the review keeps the list.
        assertEquals(0, vm.currentSessionDistractions)
        // first with a predicate waits for the save from another thread; single() checks that
        // exactly one session was stored.
        val saved = runBlocking { vm.repository.sessions.first { it.isNotEmpty() } }.single()
        assertEquals(today, saved.dateString)
        assertEquals(2, saved.distractions.size)
        // A view model made later does not count the same pomodoro again.
        assertEquals(1, StudyViewModel(app).completedPomodorosToday)
    }

    @Test
    fun weekHoursSumTodayAndYesterday() {
        val vm = StudyViewModel(app)
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
        runBlocking {
            // 5400 seconds yesterday is 1.5 hours.
            vm.repository.insertSession(StudySession(0, 0, "Math", 5400, vm.sdfDay.format(yesterday), 0, false, emptyList()))
        }
        vm.saveStudySession(0, "Math", 1800, true, emptyList())
        // Two 1800-second sessions today give 3600 seconds, or 1.0 hour, in the last slot.
        vm.saveStudySession(0, "Math", 1800, true, emptyList())
        waitFor { vm.weekHours.value.lastOrNull()?.second == 1.0 }
        assertEquals(listOf(1.5, 1.0), vm.weekHours.value.takeLast(2).map { it.second })
        // The list always covers seven days, with today last.
        assertEquals(7, vm.weekHours.value.size)
        // Yesterday plus today make a two-day streak.
        waitFor { vm.studyStreak.value == 2 }
    }

    @Test
    fun tasksFollowTheSelectedDate() {
        val vm = StudyViewModel(app)
        vm.selectedDate.value = "2030-01-01"
        vm.addTask("Read chapter 1")
        // A whitespace-only title must not create a task; the later equality checks would fail if
        // it did.
        vm.addTask("  ")
        waitFor { vm.tasksForSelectedDate.value.isNotEmpty() }
        vm.selectedDate.value = "2030-01-02"
        vm.addTask("Essay")
        waitFor { vm.tasksForSelectedDate.value.map { it.title } == listOf("Essay") }
        vm.selectedDate.value = "2030-01-01"
        waitFor { vm.tasksForSelectedDate.value.map { it.title } == listOf("Read chapter 1") }
    }

    @Test
    fun insightNamesTheCommonestTagOrPraisesFocus() {
        val vm = StudyViewModel(app)
        assertEquals("No distractions in 25 minutes. Great focus!", vm.generateDistractionInsight(emptyList(), 1500))
        vm.recordDistraction("Noise")
        vm.recordDistraction("Phone")
        vm.recordDistraction("Phone")
        val insight = vm.generateDistractionInsight(vm.sessionDistractionsList, 1500)
        // 25 minutes over 3 distractions is 8.33…, shown as 8.3.
        assertTrue(insight, insight.startsWith("3 distractions in 25 minutes, about one every 8.3 minutes."))
        // Phone appears twice against Noise once.
        assertTrue(insight, insight.contains("Most were Phone"))
    }
}
