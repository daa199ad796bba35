/*
 * Shows the nearest exam that is no more than 12 hours past in every exam widget, with its
 * subject, date and a day-and-hour countdown, and makes the whole widget open MainActivity.
 * Enabling the widget schedules ExamWidgetWorker, whose daily run calls updateAll. updateAll
 * builds a fresh provider and runs onUpdate on the current widget ids. onUpdate reads the exams
 * from the database on an IO coroutine, so it returns before any widget is redrawn.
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

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExamWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The job is unique and periodic, so enabling the widget again does not add a second daily
        // refresh.
        ExamWidgetWorker.scheduleDaily(context)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val db = AppDatabase.getDatabase(context)
        CoroutineScope(Dispatchers.IO).launch {
            val nowMillis = System.currentTimeMillis()
            val exams = db.examDao().getAllExamsSync()
            // Keeps exams at most 43,200,000 ms (12 hours) in the past, so an exam at 9:00 still
            // shows at 15:00 the same day, then takes the earliest one; an empty list gives null.
            val upcomingExam = exams
                .filter { it.examDate >= nowMillis - 12 * 60 * 60 * 1000L }
                .minByOrNull { it.examDate }

            val sdf = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())

            for (appWidgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.widget_exam)

                if (upcomingExam != null) {
                    val diff = upcomingExam.examDate - nowMillis
                    val daysLeft: Long
                    val countdownStr: String
                    // A start time already passed, as with that 9:00 exam seen at 15:00, gives a
                    // negative diff and reads "Today!".
                    if (diff <= 0) {
                        daysLeft = 0
                        countdownStr = "Today!"
                    } else {
                        // Both units truncate. 53.5 hours ahead gives 2 days and 53 % 24 = 5
                        // hours, shown as "2 d 5h left". Under a day shows hours only, so 40
                        // minutes ahead reads "0h left".
                        daysLeft = TimeUnit.MILLISECONDS.toDays(diff)
                        val hoursLeft = TimeUnit.MILLISECONDS.toHours(diff) % 24
                        countdownStr = if (daysLeft > 0) {
                            "$daysLeft d $hoursLeft" + "h left"
                        } else {
                            "$hoursLeft" + "h left"
                        }
                    }

                    views.setTextViewText(R.id.widget_exam_name, upcomingExam.name)
                    views.setTextViewText(
                        R.id.widget_exam_subject,
                        "${upcomingExam.subjectName} \u2022 ${sdf.format(Date(upcomingExam.examDate))}"
                    )
                    views.setTextViewText(R.id.widget_exam_countdown, countdownStr)
                } else {
                    views.setTextViewText(R.id.widget_exam_name, "No upcoming exams")
                    views.setTextViewText(R.id.widget_exam_subject, "Tap to add your next exam")
                    views.setTextViewText(R.id.widget_exam_countdown, "Relax")
                }

                // Click routes to Calendar view
                val openAppIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    action = "OPEN_EXAMS"
                    putExtra("OPEN_CALENDAR", true)
                    putExtra("OPEN_EXAMS", true)
                }
                // Extras do not make PendingIntents distinct, and widget ids are shared across
                // providers, so the offset of 200 alone can meet another widget's code. The action
                // keeps FLAG_UPDATE_CURRENT from overwriting another widget's MainActivity extras.
                val openAppPending = PendingIntent.getActivity(
                    context, appWidgetId + 200, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_exam_root, openAppPending)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    companion object {
        fun updateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, ExamWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // The ids are checked for null and empty, so no coroutine or database read starts when
            // no exam widget is placed.
            if (appWidgetIds?.isNotEmpty() == true) {
                // A new instance is enough because onUpdate keeps no state in fields.
                ExamWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }
}
