package com.example

import android.app.Application
import android.os.Looper

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider

import com.example.data.AppDatabase
import com.example.service.PomodoroService

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [done] holds: Room and Dispatchers.IO answer from other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Plays the system's part: creates the service that PomodoroService.start asked for and starts it. */
fun startRequestedPomodoroService() {
    val intent = shadowOf(app).nextStartedService
    Robolectric.buildService(PomodoroService::class.java, intent).create().startCommand(0, 1)
}

/**
 * Each test gets a new application, so it gets a new database, an idle timer and a view model
 * factory that holds the new application (the factory is a process-wide singleton).
 */
fun resetProcessState() {
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    AppDatabase.INSTANCE?.close()
    AppDatabase.INSTANCE = null
    PomodoroService.dismissAlarm(app)
}
