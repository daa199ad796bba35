package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter

import org.json.JSONArray
import org.json.JSONObject

@Entity(tableName = "subjects")
data class Subject(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String
)

/** One logged distraction of a pomodoro: its tag and when it was logged. */
data class DistractionItem(val tag: String, val timestamp: Long)

@Entity(tableName = "study_sessions")
data class StudySession(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val subjectId: Int,
    val subjectName: String,
    val durationSeconds: Long,
    val dateString: String,
    val timestamp: Long,
    val isPomodoro: Boolean,
    val distractions: List<DistractionItem>
)

@Entity(tableName = "tasks")
data class Task(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String,
    val dateString: String,
    val isCompleted: Boolean = false
)

@Entity(tableName = "exams")
data class Exam(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val subjectName: String,
    val examDate: Long
)

@Entity(tableName = "notes")
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val content: String,
    val timestamp: Long
)

/** Keeps a session's distractions in one column as a JSON array of {tag, timestamp}. */
class Converters {
    @TypeConverter
    fun fromDistractions(items: List<DistractionItem>): String =
        JSONArray(items.map { JSONObject().put("tag", it.tag).put("timestamp", it.timestamp) }).toString()

    @TypeConverter
    fun toDistractions(json: String): List<DistractionItem> {
        val array = JSONArray(json)
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            DistractionItem(item.getString("tag"), item.getLong("timestamp"))
        }
    }
}
