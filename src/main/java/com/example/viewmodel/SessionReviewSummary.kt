/*
 * Holds an immutable snapshot of one finished session, built when a pomodoro completes, for the
 * review shown afterwards.
 */
package com.example.viewmodel

import com.example.data.DistractionItem

data class SessionReviewSummary(
    val subjectName: String,
    val totalSeconds: Long,
    val isPomodoro: Boolean,
    val distractions: List<DistractionItem>,
    val insightMessage: String
)
