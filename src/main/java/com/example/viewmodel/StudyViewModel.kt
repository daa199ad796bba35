package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.BuildConfig
import com.example.data.AppDatabase
import com.example.data.DistractionItem
import com.example.data.Exam
import com.example.data.Note
import com.example.data.StudyRepository
import com.example.data.StudySession
import com.example.data.Subject
import com.example.data.Task
import com.example.service.PomodoroService
import com.example.util.AlarmScheduler
import com.example.widget.ExamWidgetProvider

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class StudyViewModel(application: Application) : AndroidViewModel(application) {
    val prefs: SharedPreferences = application.getSharedPreferences("study_prefs", Context.MODE_PRIVATE)
    val sdfDay = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val repository = StudyRepository(AppDatabase.getDatabase(application))

    var currentTab by mutableIntStateOf(0)
    var showDistractionTagPicker by mutableStateOf(false)
    var showDistractionReviewDialog by mutableStateOf(false)
    var showExplainerDialog by mutableStateOf(false)
    var showQuickNoteDialog by mutableStateOf(false)
    var latestSessionReview by mutableStateOf<SessionReviewSummary?>(null)

    // Settings: set by the Settings tab, which then calls saveSettings.
    var isDarkMode by mutableStateOf(prefs.getBoolean(KEY_DARK_MODE, false))
    var dynamicColorEnabled by mutableStateOf(prefs.getBoolean(KEY_DYNAMIC_COLOR, true))
    var pomodoroWorkMinutes by mutableIntStateOf(prefs.getInt(KEY_WORK_MINUTES, 25))
    var pomodoroBreakMinutes by mutableIntStateOf(prefs.getInt(KEY_BREAK_MINUTES, 5))

    var completedPomodorosToday by mutableIntStateOf(prefs.getInt("pomo_completed_${sdfDay.format(Date())}", 0))

    val subjectsState: StateFlow<List<Subject>> = repository.subjects.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    var timerActiveSubject by mutableStateOf<Subject?>(null)
    val sessionDistractionsList = mutableStateListOf<DistractionItem>()
    var currentSessionDistractions by mutableIntStateOf(0)

    val selectedDate = MutableStateFlow<String?>(sdfDay.format(Date()))
    val tasksForSelectedDate: StateFlow<List<Task>> =
        selectedDate.transformLatest(TasksForDateTransform(this)).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val exams: StateFlow<List<Exam>> = repository.exams.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val notes: StateFlow<List<Note>> = repository.notes.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val weekHours: StateFlow<List<Pair<String, Double>>> =
        WeekHoursFlow(repository.sessions, this).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val studyStreak: StateFlow<Int> =
        repository.sessions.map(StudyRepository::studyStreak).stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    var explanation by mutableStateOf<String?>(null)
    var isExplaining by mutableStateOf(false)

    init {
        // Starts from the sessions already completed, so a new view model does not count them again.
        val lastCompleted = Ref.IntRef().apply { element = PomodoroService.pomodoroState.value.completedSessions }
        viewModelScope.launch {
            PomodoroService.pomodoroState.collect(PomodoroCompletionCollector(lastCompleted, this@StudyViewModel))
        }
    }

    fun saveSettings() {
        prefs.edit()
            .putBoolean(KEY_DARK_MODE, isDarkMode)
            .putBoolean(KEY_DYNAMIC_COLOR, dynamicColorEnabled)
            .putInt(KEY_WORK_MINUTES, pomodoroWorkMinutes)
            .putInt(KEY_BREAK_MINUTES, pomodoroBreakMinutes)
            .apply()
    }

    fun addSubject(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch { repository.insertSubject(Subject(name = name.trim())) }
    }

    fun recordDistraction(tag: String) {
        sessionDistractionsList.add(DistractionItem(tag, System.currentTimeMillis()))
        currentSessionDistractions++
    }

    fun generateDistractionInsight(distractions: List<DistractionItem>, durationSec: Long): String {
        val minutes = durationSec / 60
        if (distractions.isEmpty()) return "No distractions in $minutes minutes. Great focus!"
        val top = distractions.groupingBy { it.tag }.eachCount().maxBy { it.value }.key
        val every = String.format(Locale.US, "%.1f", minutes.toDouble() / distractions.size)
        return "${distractions.size} distractions in $minutes minutes, about one every $every minutes. " +
            "Most were $top: deal with it before your next session."
    }

    fun saveStudySession(subjectId: Int, name: String, durationSec: Long, isPomodoro: Boolean, distractions: List<DistractionItem>) {
        val now = System.currentTimeMillis()
        viewModelScope.launch {
            repository.insertSession(StudySession(0, subjectId, name, durationSec, sdfDay.format(Date(now)), now, isPomodoro, distractions))
        }
    }

    fun addTask(title: String) {
        val date = selectedDate.value
        if (title.isBlank() || date == null) return
        viewModelScope.launch { repository.insertTask(Task(title = title.trim(), dateString = date)) }
    }

    fun toggleTask(task: Task) {
        viewModelScope.launch { repository.updateTask(task.copy(isCompleted = !task.isCompleted)) }
    }

    fun addExam(name: String, subjectName: String, dateMillis: Long) {
        if (name.isBlank()) return
        val app = getApplication<Application>()
        viewModelScope.launch {
            repository.insertExam(Exam(name = name.trim(), subjectName = subjectName.trim(), examDate = dateMillis))
            AlarmScheduler.setupAllAlarms(app)
            ExamWidgetProvider.updateAll(app)
        }
    }

    fun addNote(text: String) {
        if (text.isBlank()) return
        viewModelScope.launch { repository.insertNote(Note(content = text.trim(), timestamp = System.currentTimeMillis())) }
    }

    /** Asks the Gemini generateContent API to explain a concept; the answer or a message lands in explanation. */
    fun explainConcept(concept: String) {
        if (concept.isBlank()) {
            explanation = "Please enter a concept to explain."
            return
        }
        isExplaining = true
        viewModelScope.launch {
            explanation = withContext(Dispatchers.IO) {
                try {
                    requestExplanation("Explain the concept \"${concept.trim()}\" to a student in simple terms, with one example.")
                } catch (e: Exception) {
                    "Could not reach the AI service: ${e.message}"
                }
            }
            isExplaining = false
        }
    }

    private fun requestExplanation(prompt: String): String {
        val base = prefs.getString(KEY_GEMINI_BASE_URL, GEMINI_BASE_URL)
        val url = URL("$base/v1beta/models/$GEMINI_MODEL:generateContent?key=${BuildConfig.GEMINI_API_KEY}")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            val part = JSONObject().put("text", prompt)
            val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("parts", JSONArray().put(part))))
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return "The AI service answered with error ${conn.responseCode}."
            val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            return reply.getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val KEY_DARK_MODE = "dark_mode"
        const val KEY_DYNAMIC_COLOR = "dynamic_color"
        const val KEY_WORK_MINUTES = "pomodoro_work_minutes"
        const val KEY_BREAK_MINUTES = "pomodoro_break_minutes"
        const val KEY_GEMINI_BASE_URL = "gemini_base_url"
        const val GEMINI_BASE_URL = "https://generativelanguage.googleapis.com"
        const val GEMINI_MODEL = "gemini-2.0-flash"
    }
}
