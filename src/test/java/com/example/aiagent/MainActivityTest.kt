/*
 * After the main activity launches and finishes loading, all four tab labels must be present.
 */
package com.example.aiagent

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheFourTabsAfterLoading() {
        compose.launchMain()
        listOf("聊天", "文件", "终端", "设置").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
