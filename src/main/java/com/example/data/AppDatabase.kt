package com.example.data

import android.content.Context

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface ExamDao {
    @Query("SELECT * FROM exams ORDER BY examDate")
    fun getAllExams(): Flow<List<Exam>>

    @Query("SELECT * FROM exams")
    fun getAllExamsSync(): List<Exam>

    @Insert
    suspend fun insert(exam: Exam)
}

@Dao
interface StudyDao {
    @Query("SELECT * FROM subjects ORDER BY name")
    fun getSubjects(): Flow<List<Subject>>

    @Insert
    suspend fun insertSubject(subject: Subject)

    @Query("SELECT * FROM study_sessions ORDER BY timestamp")
    fun getSessions(): Flow<List<StudySession>>

    @Insert
    suspend fun insertSession(session: StudySession)

    @Query("SELECT * FROM tasks WHERE dateString = :date ORDER BY id")
    fun getTasksForDate(date: String): Flow<List<Task>>

    @Insert
    suspend fun insertTask(task: Task)

    @Update
    suspend fun updateTask(task: Task)

    @Query("SELECT * FROM notes ORDER BY timestamp DESC")
    fun getNotes(): Flow<List<Note>>

    @Insert
    suspend fun insertNote(note: Note)
}

@Database(entities = [Subject::class, StudySession::class, Task::class, Exam::class, Note::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun studyDao(): StudyDao
    abstract fun examDao(): ExamDao

    companion object {
        @Volatile
        internal var INSTANCE: AppDatabase? = null

        /** One database per process, opened on first use. */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "study_planner.db")
                    .build().also { INSTANCE = it }
            }
    }
}
