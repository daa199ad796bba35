package com.example.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.Flow

class StudyRepository(db: AppDatabase) {
    private val dao = db.studyDao()
    private val examDao = db.examDao()

    val subjects: Flow<List<Subject>> = dao.getSubjects()
    val sessions: Flow<List<StudySession>> = dao.getSessions()
    val notes: Flow<List<Note>> = dao.getNotes()
    val exams: Flow<List<Exam>> = examDao.getAllExams()

    fun getTasksForDate(date: String): Flow<List<Task>> = dao.getTasksForDate(date)

    suspend fun insertSubject(subject: Subject) = dao.insertSubject(subject)
    suspend fun insertSession(session: StudySession) = dao.insertSession(session)
    suspend fun insertTask(task: Task) = dao.insertTask(task)
    suspend fun updateTask(task: Task) = dao.updateTask(task)
    suspend fun insertExam(exam: Exam) = examDao.insert(exam)
    suspend fun insertNote(note: Note) = dao.insertNote(note)

    companion object {
        /**
         * Consecutive days with a session, ending today, or yesterday while today has none yet.
         * Home and the streak widget both show this number.
         */
        fun studyStreak(sessions: List<StudySession>): Int {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val days = sessions.map { it.dateString }.toSet()
            val cal = Calendar.getInstance()
            if (sdf.format(cal.time) !in days) cal.add(Calendar.DAY_OF_YEAR, -1)
            var streak = 0
            while (sdf.format(cal.time) in days) {
                streak++
                cal.add(Calendar.DAY_OF_YEAR, -1)
            }
            return streak
        }
    }
}
