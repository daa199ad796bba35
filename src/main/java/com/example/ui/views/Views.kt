package com.example.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.service.PomodoroService
import com.example.viewmodel.StudyViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
private fun Screen(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        content()
    }
}

@Composable
fun HomeView(viewModel: StudyViewModel) {
    val streak by viewModel.studyStreak.collectAsState()
    val weekHours by viewModel.weekHours.collectAsState()
    val notes by viewModel.notes.collectAsState()
    Screen("Home") {
        Text("Pomodoros today: ${viewModel.completedPomodorosToday}")
        Text("Study streak: $streak days")
        Text("Last 7 days", style = MaterialTheme.typography.titleMedium)
        weekHours.forEach { (day, hours) -> Text(String.format(Locale.US, "%s: %.1f h", day, hours)) }
        Text("Notes", style = MaterialTheme.typography.titleMedium)
        Button(onClick = { viewModel.showQuickNoteDialog = true }) { Text("Quick note") }
        notes.forEach { Text(it.content) }
    }
    if (viewModel.showQuickNoteDialog) {
        var text by remember { mutableStateOf("") }
        var refused by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { viewModel.showQuickNoteDialog = false },
            title = { Text("Quick note") },
            text = {
                Column {
                    OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Note") })
                    if (refused) Text("Write something first", color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Button(onClick = {
                    refused = text.isBlank()
                    if (!refused) {
                        viewModel.addNote(text)
                        viewModel.showQuickNoteDialog = false
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { viewModel.showQuickNoteDialog = false }) { Text("Cancel") } }
        )
    }
}

@Composable
fun StudyView(viewModel: StudyViewModel) {
    val state by PomodoroService.pomodoroState.collectAsState()
    val subjects by viewModel.subjectsState.collectAsState()
    val context = LocalContext.current
    var newSubject by remember { mutableStateOf("") }
    Screen(if (state.isBreak) "Break" else "Focus") {
        Text(state.currentSubject)
        Text(
            String.format(Locale.US, "%02d:%02d", state.remainingSeconds / 60, state.remainingSeconds % 60),
            style = MaterialTheme.typography.displayLarge
        )
        when {
            !state.isRunning -> Button(onClick = {
                val subject = viewModel.timerActiveSubject
                PomodoroService.start(context, viewModel.pomodoroWorkMinutes * 60, subject?.id ?: 0, false, subject?.name ?: "Focus Session")
            }) { Text("Start") }
            state.isPaused -> Button(onClick = { PomodoroService.resume(context) }) { Text("Resume") }
            else -> Button(onClick = { PomodoroService.pause(context) }) { Text("Pause") }
        }
        if (state.isRunning) {
            OutlinedButton(onClick = { viewModel.showDistractionTagPicker = true }) { Text("Log distraction") }
            Text("Distractions: ${viewModel.currentSessionDistractions}")
        }
        Text("Subject", style = MaterialTheme.typography.titleMedium)
        subjects.forEach { subject ->
            val selected = viewModel.timerActiveSubject?.id == subject.id
            Row(Modifier.selectable(selected) { viewModel.timerActiveSubject = subject }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = selected, onClick = null)
                Text(subject.name)
            }
        }
        OutlinedTextField(value = newSubject, onValueChange = { newSubject = it }, label = { Text("New subject") })
        Button(onClick = {
            viewModel.addSubject(newSubject)
            newSubject = ""
        }) { Text("Add subject") }
    }
}

@Composable
fun ToolsView(viewModel: StudyViewModel) {
    Screen("Tools") {
        Text("Stuck on a concept? Get a short explanation.")
        Button(onClick = { viewModel.showExplainerDialog = true }) { Text("AI Concept Explainer") }
    }
}

@Composable
fun CalendarView(viewModel: StudyViewModel) {
    val date by viewModel.selectedDate.collectAsState()
    val tasks by viewModel.tasksForSelectedDate.collectAsState()
    val exams by viewModel.exams.collectAsState()
    var taskTitle by remember { mutableStateOf("") }
    var examName by remember { mutableStateOf("") }
    var examSubject by remember { mutableStateOf("") }
    var examDate by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val sdf = viewModel.sdfDay
    fun moveDate(days: Int) {
        val cal = Calendar.getInstance().apply {
            time = sdf.parse(date ?: sdf.format(Date()))!!
            add(Calendar.DAY_OF_YEAR, days)
        }
        viewModel.selectedDate.value = sdf.format(cal.time)
    }
    Screen("Calendar") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { moveDate(-1) }) { Text("Previous") }
            Text(date ?: "")
            TextButton(onClick = { moveDate(1) }) { Text("Next") }
        }
        tasks.forEach { task ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = task.isCompleted, onCheckedChange = { viewModel.toggleTask(task) })
                Text(task.title)
            }
        }
        OutlinedTextField(value = taskTitle, onValueChange = { taskTitle = it }, label = { Text("New task") })
        Button(onClick = {
            message = if (taskTitle.isBlank()) "Enter a task title" else null
            viewModel.addTask(taskTitle)
            taskTitle = ""
        }) { Text("Add task") }
        Text("Exams", style = MaterialTheme.typography.titleMedium)
        val today = sdf.parse(sdf.format(Date()))!!.time
        exams.forEach { exam ->
            val daysLeft = Math.round((exam.examDate - today) / 86_400_000.0)
            Text("${exam.name} (${exam.subjectName}) on ${sdf.format(Date(exam.examDate))}: $daysLeft days left")
        }
        OutlinedTextField(value = examName, onValueChange = { examName = it }, label = { Text("Exam name") })
        OutlinedTextField(value = examSubject, onValueChange = { examSubject = it }, label = { Text("Subject") })
        OutlinedTextField(value = examDate, onValueChange = { examDate = it }, label = { Text("Date (yyyy-MM-dd)") })
        Button(onClick = {
            val millis = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(examDate)!!.time }.getOrNull()
            message = when {
                examName.isBlank() -> "Enter the exam name"
                millis == null -> "Enter the date as yyyy-MM-dd"
                else -> null
            }
            if (message == null) {
                viewModel.addExam(examName, examSubject, millis!!)
                examName = ""
                examSubject = ""
                examDate = ""
            }
        }) { Text("Add exam") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun SettingsView(viewModel: StudyViewModel) {
    Screen("Settings") {
        SettingSwitch("Dark mode", viewModel.isDarkMode) {
            viewModel.isDarkMode = it
            viewModel.saveSettings()
        }
        SettingSwitch("Dynamic colours", viewModel.dynamicColorEnabled) {
            viewModel.dynamicColorEnabled = it
            viewModel.saveSettings()
        }
        MinutesStepper("Focus minutes", viewModel.pomodoroWorkMinutes) {
            viewModel.pomodoroWorkMinutes = it
            viewModel.saveSettings()
        }
        MinutesStepper("Break minutes", viewModel.pomodoroBreakMinutes) {
            viewModel.pomodoroBreakMinutes = it
            viewModel.saveSettings()
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun MinutesStepper(label: String, minutes: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: $minutes", modifier = Modifier.weight(1f))
        TextButton(onClick = { onChange(maxOf(1, minutes - 1)) }) { Text("-") }
        TextButton(onClick = { onChange(minutes + 1) }) { Text("+") }
    }
}
