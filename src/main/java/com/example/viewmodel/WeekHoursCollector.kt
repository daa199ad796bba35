/*
 * Converts each list of study sessions into hours per day over the last seven days. Each day is
 * labelled with its short weekday name, the list runs oldest first, and the result is passed
 * downstream. Sessions outside the window are ignored.
 */
package com.example.viewmodel

import com.example.data.StudySession

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

internal class WeekHoursCollector(private val collector: FlowCollector<List<Pair<String, Double>>>, private val viewModel: StudyViewModel) : FlowCollector<List<StudySession>> {
    override suspend fun emit(value: List<StudySession>) {
        val lastWeek = ArrayList<Pair<String, Double>>()
        val cal: Calendar = Calendar.getInstance()
        val sdfDayName = SimpleDateFormat("E", Locale.getDefault())
        val sessionsByDate: Map<String, List<StudySession>> = value.groupBy(StudySession::dateString)
        // Walk the last seven days, oldest first, summing hours per day
        cal.add(Calendar.DAY_OF_YEAR, -6)
        for (i in 0..6) {
            // These keys match sessions only if dateString uses the sdfDay format.
            val ds: String = viewModel.sdfDay.format(cal.time)
            val dayName: String = sdfDayName.format(cal.time)
            val secs: Long = sessionsByDate[ds]?.sumOf(StudySession::durationSeconds) ?: 0L
            // For example, 5400 seconds gives 1.5 hours, and a day with no sessions gives 0.0.
            lastWeek.add(Pair(dayName, secs / 3600.0))
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        collector.emit(lastWeek)
    }
}
