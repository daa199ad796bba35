/*
 * A cold flow: each collection collects the session source and emits one weekly hours list per
 * source emission, through WeekHoursCollector.
 */
package com.example.viewmodel

import com.example.data.StudySession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WeekHoursFlow(private val source: Flow<List<StudySession>>, private val viewModel: StudyViewModel) : Flow<List<Pair<String, Double>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<String, Double>>>) {
        source.collect(WeekHoursCollector(collector, viewModel))
    }
}
