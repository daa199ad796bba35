package com.example

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString

import com.example.viewmodel.StudyViewModel

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import stubs.GeminiStub

/**
 * The start: launches MainActivity under Robolectric as the system would, with the Gemini
 * stand-in from stubs/ behind the AI explainer, and prints what each of the five tabs shows.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val gemini = GeminiStub.start()
        rule.activity.getSharedPreferences("study_prefs", 0).edit()
            .putString(StudyViewModel.KEY_GEMINI_BASE_URL, "http://127.0.0.1:${gemini.address.port}").commit()
        listOf("Home", "Study", "Tools", "Calendar", "Settings").forEachIndexed { index, title ->
            rule.onNodeWithTag("nav_tab_$index").performClick()
            rule.waitForIdle()
            println("===== $title tab =====")
            println(rule.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        }
        gemini.stop(0)
    }
}
