/*
 * Exercises the terminal tab. Commands typed into its text field run when 运行 is pressed, and their
 * output, or their error text and exit code, appears on screen. After each run the field is
 * cleared. The command history is kept in DataStoreManager, capped at 50 entries, and survives
 * recreation. Output arrives asynchronously, so waitFor polls for up to ten seconds for a node
 * with the expected text.
 */
package com.example.aiagent

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun run(command: String) {
        // onNode with hasSetTextAction needs the command field to be the only editable node on the
        // terminal screen.
        compose.onNode(hasSetTextAction()).performTextInput(command)
        compose.onNodeWithText("运行").performClick()
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun openTerminal() {
        compose.onNodeWithText("终端").performClick()
    }

    @Test
    fun commandsShowTheirOutputAndTheFieldIsCleared() {
        compose.launchMain()
        openTerminal()
        run("echo hello")
        waitFor("hello")
        // Typed into an uncleared field this would run "echo hellols /".
        run("ls /")
        // Substring match, since the listing of / can arrive as one text holding every entry.
        waitFor("etc", substring = true)
    }

    @Test
    fun failingCommandShowsItsErrorTextAndExitCode_blankDoesNothing() {
        compose.launchMain()
        openTerminal()
        // Running with an empty field must add no "$ " line and no history heading.
        compose.onNodeWithText("运行").performClick()
        compose.onAllNodesWithText("$ ", substring = true).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        compose.onNodeWithText("历史").assertDoesNotExist()
        run("ls /no-such-dir")
        compose.waitUntil(10_000) {
            // The error is matched by its "ls: " prefix and the path, whatever wording the host's
            // ls puts between them.
            compose.onAllNodes(hasText("ls: ", substring = true) and hasText("/no-such-dir", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // Some exit code is shown and it is not 0.
        compose.onNodeWithText("[退出码 ", substring = true).assertExists()
        compose.onNodeWithText("[退出码 0]").assertDoesNotExist()
    }

    @Test
    fun historySurvivesARestartAndTappingAnEntryFillsTheField() {
        val scenario = compose.launchMain()
        openTerminal()
        run("echo one")
        waitFor("one")
        run("echo two")
        waitFor("two")
        val store = DataStoreManager(appContext())
        // History is saved asynchronously, so the test waits until both commands are stored,
        // oldest first.
        compose.waitUntil(5_000) { runBlocking { store.loadCommandHistory() } == listOf("echo one", "echo two") }
        scenario.recreate()
        waitFor("设置")
        openTerminal()
        // After recreate, the saved commands come back as history rows.
        waitFor("echo two")
        compose.onNodeWithText("echo one").performClick()
        // Tapping a history row puts that command into the field.
        compose.onNode(hasSetTextAction()).assert(hasText("echo one"))
    }

    @Test
    fun savedHistoryKeepsTheNewest50AndRoundTripsEachCommand() = runBlocking {
        val store = DataStoreManager(appContext())
        // 51 commands numbered 0 to 50, each with quotes, double spaces, a pipe and a semicolon;
        // only the newest 50 (1 to 50) must come back, each string unchanged.
        val commands = (0..50).map { "echo '$it a  b' | tr a c; ls" }
        store.saveCommandHistory(commands)
        assertEquals(commands.takeLast(50), store.loadCommandHistory())
    }
}
