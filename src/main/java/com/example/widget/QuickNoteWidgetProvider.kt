package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.example.MainActivity
import com.example.R

class QuickNoteWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_quick_note)

            // Direct trigger for new note
            val openNoteIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                action = "OPEN_QUICK_NOTE"
                putExtra("OPEN_QUICK_NOTE", true)
            }
            // Uses the bare widget id as its request code. Ids are shared across providers, so the
            // action, not the other widgets' offsets, keeps MainActivity intents with different
            // extras separate.
            val openNotePendingIntent = PendingIntent.getActivity(
                context, appWidgetId, openNoteIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            views.setOnClickPendingIntent(R.id.widget_btn_new_note, openNotePendingIntent)
            // The button and the whole widget share one intent, so any tap opens a new note.
            views.setOnClickPendingIntent(R.id.widget_quick_note_root, openNotePendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
