/*
 * Declares the broadcast action that Pomodoro widget toggle taps carry to PomodoroWidgetProvider.
 */
package com.example.widget

const val ACTION_POMO_TOGGLE = "com.example.widget.ACTION_POMO_TOGGLE"
