package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.example.viewmodel.SessionReviewSummary
import com.example.viewmodel.StudyViewModel

@Composable
fun AiExplainerDialog(viewModel: StudyViewModel, onDismiss: () -> Unit) {
    var concept by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("AI Concept Explainer") },
        text = {
            Column {
                OutlinedTextField(value = concept, onValueChange = { concept = it }, label = { Text("Concept") })
                if (viewModel.isExplaining) Text("Explaining...") else viewModel.explanation?.let { Text(it) }
            }
        },
        confirmButton = {
            Button(onClick = { viewModel.explainConcept(concept) }, enabled = !viewModel.isExplaining) { Text("Explain") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

@Composable
fun DistractionTagPickerDialog(onTagSelected: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("What distracted you?") },
        text = {
            Column {
                listOf("Phone", "Social Media", "Noise", "Daydreaming", "Other").forEach { tag ->
                    TextButton(onClick = { onTagSelected(tag) }) { Text(tag) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

@Composable
fun DistractionReviewDialog(session: SessionReviewSummary, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Session Review") },
        text = {
            Column {
                Text("Subject: ${session.subjectName}")
                Text("Duration: ${session.totalSeconds / 60} min" + if (session.isPomodoro) " (Pomodoro)" else "")
                Text("Distractions: ${session.distractions.size}")
                session.distractions.groupingBy { it.tag }.eachCount().forEach { (tag, count) -> Text("$tag: $count") }
                Text(session.insightMessage)
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Close") } }
    )
}
