package com.example.aiagent

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B -q test -Dtest=AppStart`), not part of the suite: starts the
 * stand-in server from stubs/, saves a provider that points at it, launches MainActivity under
 * Robolectric, sends one chat message and prints the texts that each tab shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = startStub("demo-key")
        val workspace = tempWorkspace()
        File(workspace, "hello.txt").writeText("Hello from the workspace\n")
        println("stand-in server: $stub (key demo-key), workspace: $workspace")
        compose.launchMain(workspace) {
            it[Keys.CUSTOM_PROVIDERS_JSON] = """[{"id":"p1","name":"Stub","baseUrl":"$stub/v1","apiKey":"demo-key",
                "models":[{"id":"m1","name":"stub-chat","status":"UNKNOWN","errorMessage":""}]}]"""
            it[Keys.ACTIVE_MODEL_ID] = "m1"
            it[Keys.SEARCH_ENGINE] = "Stub search"
            it[Keys.SEARCH_ENGINE_URL] = "$stub/s?q="
        }
        // One message to the stand-in, so the chat tab shows a streamed reply.
        compose.onNodeWithText("输入消息").performTextInput("你好")
        compose.onNodeWithText("发送").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("of reply", substring = true).fetchSemanticsNodes().isNotEmpty() }
        for (tab in listOf("聊天", "文件", "终端", "设置")) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher("text") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
                node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            }
            println("== tab $tab shows: " + texts.joinToString(" | ").replace("\n", " "))
        }
    }
}
