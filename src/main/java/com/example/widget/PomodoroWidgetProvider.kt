/*
 * Mirrors the shared PomodoroService state in every Pomodoro widget and turns the widget's button
 * into a single toggle. Each redraw reads pomodoroState.value, prints the remaining time, and
 * picks a title and button label from the alarm, break, running and paused flags. It wires two
 * taps: the button sends an ACTION_POMO_TOGGLE broadcast back to this provider, and the widget
 * body opens MainActivity. onReceive maps the current state to one service call, then calls
 * updateAll to redraw.
 */
package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.example.MainActivity
import com.example.R
import com.example.service.PomodoroService

class PomodoroWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updatePomodoroWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first keeps the standard widget broadcasts reaching onUpdate; only the
        // toggle action is handled here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_POMO_TOGGLE) {
            // One tap does one thing per state: pause a running timer, resume a paused one,
            // dismiss a ringing alarm, or otherwise start a new run with 25 * 60 = 1500, matching
            // the "Start (25m)" label.
            val state = PomodoroService.pomodoroState.value
            if (state.isRunning) {
                if (state.isPaused) {
                    PomodoroService.resume(context)
                } else {
                    PomodoroService.pause(context)
                }
            } else {
                if (state.isAlarmRinging) {
                    PomodoroService.dismissAlarm(context)
                } else {
                    PomodoroService.start(context, 25 * 60, 0, false, "Focus Session")
                }
            }
            updateAll(context)
        }
    }

    companion object {
        fun updateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, PomodoroWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (id in appWidgetIds) {
                updatePomodoroWidget(context, appWidgetManager, id)
            }
        }

        private fun updatePomodoroWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_pomodoro)
            val state = PomodoroService.pomodoroState.value

            // 1499 remaining seconds gives 24 and 59, formatted as "24:59".
            val minutes = state.remainingSeconds / 60
            val seconds = state.remainingSeconds % 60
            val timeText = String.format("%02d:%02d", minutes, seconds)

            views.setTextViewText(R.id.widget_pomo_time, timeText)
            views.setTextViewText(
                R.id.widget_pomo_title, 
                if (state.isAlarmRinging) "\u23f0 Time is Up!" 
                else if (state.isBreak) "\u2615 Break Time" 
                else "\u23f1\ufe0f Focus Timer"
            )
            views.setTextViewText(R.id.widget_pomo_subject, state.currentSubject)

            // A ringing alarm is checked first, so it overrides the running and paused labels.
            val btnText = when {
                state.isAlarmRinging -> "Dismiss Alarm"
                state.isRunning && !state.isPaused -> "Pause"
                state.isRunning -> "Resume"
                else -> "Start (25m)"
            }
            views.setTextViewText(R.id.widget_pomo_btn_toggle, btnText)

            // Toggle Action
            val toggleIntent = Intent(context, PomodoroWidgetProvider::class.java).apply {
                action = ACTION_POMO_TOGGLE
            }
            // The request code is the widget id, and the intent targets this provider with a fixed
            // action, so every widget's toggle sends the same broadcast.
            val togglePendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_pomo_btn_toggle, togglePendingIntent)

            // Open the app on the Pomodoro screen
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                action = "OPEN_POMODORO"
                putExtra("OPEN_POMODORO", true)
            }
            // Widget ids are shared across providers, so the offset of 100 alone can meet another
            // widget's request code. The action keeps this MainActivity PendingIntent apart, so
            // FLAG_UPDATE_CURRENT never replaces one widget's extras with another's.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, appWidgetId + 100, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_pomodoro_root, openAppPendingIntent)

            // Replaces the widget's whole layout with these views, so every text and click target
            // is set again on each redraw.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
