/*
 * Refreshes the streak widgets: it looks up the widget ids registered for this provider, reads the
 * study sessions once on Dispatchers.IO, turns them into a day count with
 * StudyRepository.studyStreak, and pushes one RemoteViews per widget. Each view shows the count, a
 * singular or plural title, and a tap that opens MainActivity with the OPEN_STREAK extra.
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
import com.example.data.AppDatabase
import com.example.data.StudyRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class StreakWidgetProvider : AppWidgetProvider() {

    /**
     * The given ids are not used: a finished pomodoro calls this with an empty array, so the
     * placed streak widgets are looked up here.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Matching on this provider's ComponentName returns only streak widgets, so the app's
        // other widget kinds never get this layout.
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, StreakWidgetProvider::class.java))
        val db = AppDatabase.getDatabase(context)
        CoroutineScope(Dispatchers.IO).launch {
            // first() takes a single emission of the sessions flow and ends collection, so one
            // streak is computed per call and shared by every widget in the loop.
            val streak = StudyRepository.studyStreak(db.studyDao().getSessions().first())
            for (appWidgetId in ids) {
                val views = RemoteViews(context.packageName, R.layout.widget_streak)
                views.setTextViewText(R.id.widget_streak_count, "$streak")
                // Only a streak of exactly 1 gets the singular; 0 gives "days study streak".
                views.setTextViewText(R.id.widget_streak_title, if (streak == 1) "day study streak" else "days study streak")
                val openAppIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required because the start comes from outside an activity;
                    // CLEAR_TOP removes activities stacked above an existing MainActivity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    action = "OPEN_STREAK"
                    // MainActivity routes on this boolean extra; the widget tests check that the
                    // key is present after a tap.
                    putExtra("OPEN_STREAK", true)
                }
                // The action, not the offset of 300, keeps this apart from the other widgets' MainActivity intents.
                val openAppPending = PendingIntent.getActivity(
                    context, appWidgetId + 300, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_streak_root, openAppPending)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
