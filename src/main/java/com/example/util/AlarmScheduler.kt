package com.example.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.data.AppDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AlarmScheduler {
    const val EXTRA_EXAM_NAME = "exam_name"

    /**
     * Sets a study reminder 24 hours before each upcoming exam. Each exam has its own
     * PendingIntent, so running this again replaces its alarm instead of adding one.
     */
    fun setupAllAlarms(context: Context) {
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val now = System.currentTimeMillis()
            for (exam in AppDatabase.getDatabase(app).examDao().getAllExamsSync()) {
                val triggerAt = exam.examDate - 24 * 60 * 60 * 1000L
                if (triggerAt <= now) continue
                val intent = Intent(app, StudyReminderReceiver::class.java).putExtra(EXTRA_EXAM_NAME, exam.name)
                val pending = PendingIntent.getBroadcast(
                    app, exam.id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                }
            }
        }
    }
}

/** Fired by the alarms above: posts a notification naming the exam that opens the Calendar. */
class StudyReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val examName = intent.getStringExtra(AlarmScheduler.EXTRA_EXAM_NAME) ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Study reminders", NotificationManager.IMPORTANCE_HIGH))
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("OPEN_REMINDERS", true)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Exam tomorrow: $examName")
            .setContentText("$examName is in 24 hours. Time for a last review.")
            .setContentIntent(PendingIntent.getActivity(context, 1000, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        manager.notify(examName.hashCode(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "study_reminders"
    }
}
