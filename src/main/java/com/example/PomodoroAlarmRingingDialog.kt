package com.example

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Shown while the alarm rings: after focus it offers a break, after a break only Dismiss. */
@Composable
fun PomodoroAlarmRingingDialog(isBreak: Boolean, onDismiss: () -> Unit, onStartBreak: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isBreak) "Break is over" else "Focus session complete!") },
        text = { Text(if (isBreak) "Time to get back to studying." else "Well done. Take a short break?") },
        confirmButton = {
            if (isBreak) {
                Button(onClick = onDismiss) { Text("Dismiss") }
            } else {
                Button(onClick = onStartBreak) { Text("Start Break") }
            }
        },
        dismissButton = {
            if (!isBreak) TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    )
}
