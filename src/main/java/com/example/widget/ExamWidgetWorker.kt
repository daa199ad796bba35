/*
 * Runs a once-a-day background job that redraws every exam widget through
 * ExamWidgetProvider.updateAll, and reports success even when no widget exists.
 */
package com.example.widget

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class ExamWidgetWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        ExamWidgetProvider.updateAll(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "exam_widget_daily_refresh"

        fun scheduleDaily(context: Context) {
            try {
                // Registers under one fixed name with UPDATE, so repeat calls change the existing
                // daily request instead of adding another; any exception while scheduling is
                // printed and dropped.
                val request = PeriodicWorkRequest.Builder(ExamWidgetWorker::class.java, 1, TimeUnit.DAYS).build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    request
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
