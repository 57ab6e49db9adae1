/*
 * Drives the files tab through Compose semantics under Robolectric. The first four tests build a
 * temporary workspace with one folder and two text files, launch the main activity on it and open
 * the tab by its label. They then assert on rows, dialogs, toasts and the files on disk. The last
 * two tests cover a workspace path that cannot be created: one checks the startup prompt and its
 * default-workspace button, and one calls FileManager.initializeWorkspace directly with inputs
 * that must yield null.
 */
package com.example.aiagent

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * An empty compose rule sets no content itself, so every test must launch the activity before
     * it queries any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** A workspace with a folder and two text files, shown in the files tab. */
    private fun openFilesTab(): File {
        val ws = tempWorkspace()
        // The folder is named so that it sorts after both file names by name, so seeing it listed
        // first shows that folders come before files.
        File(ws, "zdir").mkdir()
        File(ws, "zdir/inner.txt").writeText("in")
        File(ws, "b.txt").writeText("bee\n")
        // The content is 12 bytes ("hello\n" plus "world\n", 6 + 6) on 2 lines, the figures the
        // analysis test expects.
        File(ws, "a.txt").writeText("hello\nworld\n")
        compose.launchMain(ws)
        compose.onNodeWithText("文件").performClick()
        return ws
    }

    @Test
    fun listsFoldersFirstThenFilesAndBrowsesIntoAFolderAndBackUp() {
        val ws = openFilesTab()
        compose.onNodeWithText(ws.absolutePath).assertExists()
        compose.onNode(hasText("zdir") and hasText("📁")).assertExists()
        compose.onNode(hasText("a.txt") and hasText("📄")).assertExists()
        // Takes the top edge of each of the three rows; strictly increasing tops mean zdir sits
        // above a.txt, which sits above b.txt.
        val tops = listOf("zdir", "a.txt", "b.txt").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The list of tops is the failure message, so a wrong order reports the actual
        // coordinates.
        assertTrue(tops.toString(), tops.zipWithNext().all { (a, b) -> a < b })
        // At the workspace root no up-one-level row is offered; it only appears inside a
        // subfolder.
        compose.onNodeWithText("上一级", substring = true).assertDoesNotExist()

        // Entering the folder replaces both the shown path and the listing, so root files must
        // disappear.
        compose.onNodeWithText("zdir").performClick()
        compose.onNodeWithText(File(ws, "zdir").absolutePath).assertExists()
        compose.onNodeWithText("inner.txt").assertExists()
        compose.onNodeWithText("a.txt").assertDoesNotExist()

        // Going up returns to the root listing, where the up row is gone again.
        compose.onNodeWithText("上一级", substring = true).performClick()
        compose.onNodeWithText("a.txt").assertExists()
        compose.onNodeWithText("上一级", substring = true).assertDoesNotExist()
    }

    @Test
    fun tappingAFileShowsItsTextUntilClosed() {
        openFilesTab()
        compose.onNodeWithText("a.txt").performClick()
        compose.onAllNodesWithText("a.txt").assertCountEquals(2) // the row and the dialog's title
        // The dialog shows the file's whole text verbatim, trailing newline included.
        compose.onNodeWithText("hello\nworld\n").assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("hello\nworld\n").assertDoesNotExist()
    }

    @Test
    fun editingAndSavingWritesTheFileAndToasts() {
        val ws = openFilesTab()
        compose.onNodeWithText("b.txt").performClick()
        compose.onNodeWithText("编辑").performClick()
        // Matches the editable field pre-filled with the file's current content, not the read-only
        // text node that showed it before editing.
        compose.onNode(hasSetTextAction() and hasText("bee\n")).performTextReplacement("changed")
        compose.onNodeWithText("保存").performClick()
        // The save button vanishing means the editor closed; the file must then hold exactly the
        // replacement, with no trailing newline added.
        compose.onNodeWithText("保存").assertDoesNotExist()
        assertEquals("changed", File(ws, "b.txt").readText())
        assertEquals("文件已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aConfirmedAnalysisIsAddedToTheChat() {
        openFilesTab()
        compose.onAllNodesWithText("分析")[0].performClick() // a.txt, the first file
        // Expected report for a.txt: name, 12 bytes, 2 lines, then the content unchanged.
        val analysis = "文件名：a.txt\n大小：12 字节\n行数：2\n内容：\nhello\nworld\n"
        compose.onNodeWithText(analysis).assertExists()
        compose.onNodeWithText("添加到聊天").performClick()
        compose.onNodeWithText(analysis).assertDoesNotExist()
        assertEquals("分析结果已添加到聊天", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("聊天").performClick()
        // In the chat, the confirmed analysis appears after a fixed header line.
        compose.onNodeWithText("文件分析结果：\n" + analysis).assertExists()
    }

    @Test
    fun withoutAWorkspaceTheButtonMakesTheDefaultOneAndShowsTheTabs() {
        // A folder under /proc cannot be created, so startup finds no usable workspace and shows
        // the prompt.
        seedPrefs { it[Keys.WORKSPACE_PATH] = "/proc/no-such-ws" }
        addExternalStorage()
        ActivityScenario.launch(MainActivity::class.java)
        // Loading is asynchronous, so the test polls for up to 10 seconds for the prompt.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("未找到可用的工作区").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("请授予文件访问权限或在设置中选择工作区文件夹").assertExists()

        // The tab bar shows all along; the tabs' screens replace the prompt.
        compose.onNodeWithText("使用默认工作区").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("未找到可用的工作区").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("文件").performClick()
        // Substring match: only the tail of the default workspace path is checked, not the storage
        // root before it.
        compose.onNodeWithText("/Download/Workspace", substring = true).assertExists()
    }

    @Test
    fun initializeWorkspaceGivesNullForNoPathOrAFolderThatCannotBeMade() {
        // null, a blank string and an uncreatable folder must each give null; the input itself is
        // the assertion message.
        listOf(null, " ", "/proc/no-such-ws").forEach { assertNull(it, FileManager.initializeWorkspace(appContext(), it)) }
    }
}
