/*
 * Turns each PomodoroState emission into a recorded pomodoro once a new work session has finished.
 * It updates today's stored count, builds a review summary with a distraction insight, opens the
 * review dialog, saves the session, resets distraction tracking and refreshes the streak widget.
 * The shared Ref.IntRef keeps the last completed count between emissions, and the caller sets its
 * starting value.
 */
package com.example.viewmodel

import android.appwidget.AppWidgetManager
import android.content.Context

import com.example.data.DistractionItem
import com.example.data.Subject
import com.example.service.PomodoroState
import com.example.widget.StreakWidgetProvider

import java.util.Date

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class PomodoroCompletionCollector(private val lastCompletedCount: Ref.IntRef, private val viewModel: StudyViewModel) : FlowCollector<PomodoroState> {
    override suspend fun emit(value: PomodoroState) {
        // Only react when a new pomodoro has been completed since the last emission
        if (value.completedSessions > lastCompletedCount.element) {
            // Updating the count first means a repeated count is ignored, and a jump from 2 to 4
            // records only one session.
            lastCompletedCount.element = value.completedSessions
            val todayStr: String = viewModel.sdfDay.format(Date())
            // The count is stored per day, keyed by the formatted date.
            viewModel.completedPomodorosToday++
            viewModel.prefs.edit().putInt("pomo_completed_$todayStr", viewModel.completedPomodorosToday).apply()
            // Without an active timer subject the first subject is used; with no subjects the
            // session is saved with id 0 and named "Focus Session".
            val sub: Subject? = viewModel.timerActiveSubject ?: viewModel.subjectsState.value.firstOrNull()
            // This is the configured length, not measured time: 25 minutes gives 1500 seconds.
            val durationSec: Long = viewModel.pomodoroWorkMinutes * 60L
            // The copy survives the clear below, so the summary and the saved session keep their
            // distractions.
            val distractionsCopy: List<DistractionItem> = viewModel.sessionDistractionsList.toList()
            val insight: String = viewModel.generateDistractionInsight(distractionsCopy, durationSec)
            val name: String = sub?.name ?: "Focus Session"
            viewModel.latestSessionReview = SessionReviewSummary(
                subjectName = name,
                totalSeconds = durationSec,
                isPomodoro = true,
                distractions = distractionsCopy,
                insightMessage = insight
            )
            viewModel.showDistractionReviewDialog = true
            viewModel.saveStudySession(sub?.id ?: 0, name, durationSec, true, distractionsCopy)
            viewModel.sessionDistractionsList.clear()
            viewModel.currentSessionDistractions = 0
            // No widget ids are passed.
            StreakWidgetProvider().onUpdate(viewModel.getApplication(), AppWidgetManager.getInstance(viewModel.getApplication()), IntArray(0))
        }
    }
}
