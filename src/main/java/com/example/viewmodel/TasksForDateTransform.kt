/*
 * Maps each emitted date onto the repository's task flow for that date and forwards every list it
 * emits; a null date throws.
 */
package com.example.viewmodel

import com.example.data.Task

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class TasksForDateTransform(private val viewModel: StudyViewModel) : suspend (FlowCollector<List<Task>>, String?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Task>>, date: String?) {
        collector.emitAll(viewModel.repository.getTasksForDate(date!!))
    }
}
