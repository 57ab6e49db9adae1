/*
 * Drives the settings tab end to end: providers and models with connectivity tests against a local
 * stub, the provider backup file, workspace, search engine, dark mode, the folder picker and the
 * back control. It also calls AiService.testConnection directly to check its error texts. Stored
 * values are checked through DataStoreManager, and again after restart recreates the activity,
 * reopens settings and waits for its search-engine section. The rule runs composition effects on
 * Dispatchers.Main and await idles the main looper, so both effect and lifecycleScope work make
 * progress while a test polls.
 */
package com.example.aiagent

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * A new manager on every access, so each read goes to the persisted data.
     */
    private val store get() = DataStoreManager(appContext())

    private fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the index-th node with that text and scrolls it into view first, since lower rows of
     * the settings list may be off screen.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun openSettings() = compose.onNodeWithText("设置").performClick()

    private fun type(label: String, value: String, index: Int = 0) =
        compose.onAllNodesWithText(label)[index].performScrollTo().performTextReplacement(value)

    /** Waits for condition, running the main looper too: lifecycleScope work is posted there. */
    private fun await(condition: suspend () -> Boolean) =
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runBlocking { condition() } }

    private fun restart(scenario: ActivityScenario<MainActivity>) {
        scenario.recreate()
        await { exists("设置") }
        openSettings()
        // This button is waited on as the sign that the settings screen has been drawn.
        await { exists("保存搜索引擎") }
    }

    private fun addProvider(name: String, url: String, key: String) {
        // Fills the three new-provider fields by their labels, then adds the provider.
        type("新供应商名称", name)
        type("新供应商接口地址", url)
        type("新供应商 API 密钥", key)
        click("添加供应商")
    }

    @Test
    fun providersModelsTestResultsAndActiveModelAreKeptAndRestoredFromBackup() {
        val stub = startStub("test-key")
        val scenario = compose.launchMain()
        openSettings()
        // Before anything has been saved there is no backup, so restoring only shows a toast.
        click("从备份恢复供应商")
        await { ShadowToast.getTextOfLatestToast() == "没有可恢复的备份" }
        addProvider("stub", "$stub/v1", "test-key")
        click("获取模型列表")
        // Fetched models are listed as "provider / model", here under the provider named stub.
        await { exists("stub / stub-mini") }
        // The name typed in a row is the one tested and saved; it can be saved without a test too.
        type("stub-chat", "stub-chat-2")
        click("测试")
        await { exists("可用") }
        type("stub-mini", "stub-mini-2")
        // Index 2 selects a row save button, saving the renamed stub-mini without running a test.
        click("保存", 2)
        // Same stub, but a key other than the one passed to startStub; its test below must report
        // the 401 text.
        addProvider("bad", "$stub/v1", "wrong-key")
        // Index 1 is the second model-name field, the one under the new provider bad.
        type("模型名称", "stub-chat", 1)
        click("添加模型", 1)
        // Index 3 is the test button of the model just added to bad.
        click("测试", 3)
        await { exists("API 密钥无效或已过期 (401)") }
        // Tapping a listed model makes it active; the await below checks both the active id and
        // that the 401 message was persisted on some model.
        click("stub / stub-reasoner")
        await {
            store.loadActiveModelId() == "stub-reasoner" &&
                store.loadProviders().flatMap { it.models }.any { it.errorMessage == "API 密钥无效或已过期 (401)" }
        }

        restart(scenario)
        compose.onNodeWithText("stub / stub-reasoner").assertIsSelected()
        // Both statuses must show after restart, for the successful test and the failed one,
        // together with the stored error text.
        listOf("stub / stub-chat-2", "stub / stub-mini-2", "bad / stub-chat", "可用", "不可用", "API 密钥无效或已过期 (401)")
            .forEach { compose.onNodeWithText(it).assertExists() }

        // Index 1 deletes the second provider, bad, which leaves one.
        click("删除供应商", 1)
        await { store.loadProviders().size == 1 }
        // Lost preferences come back from the backup file that every save writes.
        val kept = runBlocking { store.loadProviders() }
        // Only the preference key is removed; the backup file written by earlier saves stays.
        runBlocking { appContext().dataStore.edit { it.remove(Keys.CUSTOM_PROVIDERS_JSON) } }
        click("从备份恢复供应商")
        await { ShadowToast.getTextOfLatestToast() == "已从备份恢复供应商配置" }
        assertEquals(kept, runBlocking { store.loadProviders() })
        compose.onNodeWithText("stub / stub-chat-2").assertExists()
    }

    @Test
    fun workspaceSearchEngineAndDarkModeAreSavedAndKept() {
        val scenario = compose.launchMain()
        openSettings()
        // A folder under filesDir that does not exist yet.
        val dir = File(appContext().filesDir, "new-ws")
        type("工作区路径", dir.absolutePath)
        click("保存工作区")
        type("搜索引擎名称", "本地搜索")
        type("搜索地址", "http://127.0.0.1:1/s?q=")
        click("保存搜索引擎")
        // onNode requires a single match, so the dark-mode switch must be the only toggleable node
        // on the screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        await { store.loadDarkMode() && store.loadSearchEngine() == ("本地搜索" to "http://127.0.0.1:1/s?q=") }
        // The workspace is re-initialised at the new path, which creates the folder.
        await { store.loadWorkspacePath() == dir.absolutePath && dir.isDirectory }
        // A file created after the switch must appear in the files tab, showing the tab now lists
        // the new folder.
        File(dir, "in-new-ws.txt").writeText("x")
        compose.onNodeWithText("文件").performClick()
        compose.onNodeWithText("in-new-ws.txt", substring = true).assertExists()

        restart(scenario)
        // After restart each field shows its saved value and the switch is still on.
        listOf(dir.absolutePath, "本地搜索", "http://127.0.0.1:1/s?q=").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(isToggleable()).assertIsOn()
    }

    /** Answers a document's query with its id, as the documents provider does; a bare tree URI throws. */
    class TreeProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("document_id")).apply { addRow(arrayOf(DocumentsContract.getDocumentId(uri))) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun pickedFolderIsSavedAsWorkspace() {
        // Records whether /storage existed, so that finally deletes it only when this test caused
        // it to be created.
        val hadStorage = File("/storage").exists()
        try {
            val scenario = compose.launchMain()
            // Registered under the authority used by the URI below, so queries on that URI reach
            // TreeProvider.
            Robolectric.setupContentProvider(TreeProvider::class.java, "test.tree")
            openSettings()
            click("选择文件夹")
            scenario.onActivity {
                val started = shadowOf(it).peekNextStartedActivityForResult()
                assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", started.intent.action)
                // The URL-encoded tree id "primary:Download/Picked" must map to
                // /storage/emulated/0/Download/Picked, the path awaited below.
                val uri = Uri.parse("content://test.tree/tree/primary%3ADownload%2FPicked")
                // Delivers the picked tree as the activity result, as if the user had chosen that
                // folder.
                shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            await { store.loadWorkspacePath() == "/storage/emulated/0/Download/Picked" }
            // The activity then reloads the workspace from the saved path (made here only as root).
            await { ShadowToast.getTextOfLatestToast()?.let { it.startsWith("工作区已切换") || it == "未找到可用的工作区" } == true }
        } finally {
            // The app makes the picked folder on the host, as the test runs as root.
            if (!hadStorage) File("/storage").deleteRecursively()
        }
    }

    @Test
    fun backControlFinishesTheActivity() {
        val scenario = compose.launchMain()
        openSettings()
        // The back control is found by its content description.
        compose.onNodeWithContentDescription("返回").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun connectivityTestErrorsAndUnknownStoredStatus() {
        // Port 0 lets the system pick a free port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                // Only the native endpoint style with its key header is answered with success.
                val native = ex.requestURI.path == "/anthropic/messages" && ex.requestHeaders.getFirst("x-api-key") == "k"
                val body = (if (native) "{}" else """{"error":"teapot"}""").toByteArray()
                // Every other request gets 418 with a JSON error field, which must show up in the
                // failure text.
                ex.sendResponseHeaders(if (native) 200 else 418, body.size.toLong())
                ex.responseBody.write(body)
                ex.close()
            }
            start()
        }
        runBlocking {
            assertEquals(
                ConnectivityResult.Failure("无法解析主机，请检查接口地址"),
                AiService.testConnection("http://no-such-host.invalid", "k", "m"),
            )
            assertEquals(
                ConnectivityResult.Failure("请求失败 (HTTP 418): teapot"),
                AiService.testConnection("http://127.0.0.1:${server.address.port}", "k", "m"),
            )
            // With /anthropic in the base URL the request hits /anthropic/messages with the key
            // header, and the 200 reply counts as success.
            assertEquals(ConnectivityResult.Success, AiService.testConnection("http://127.0.0.1:${server.address.port}/anthropic", "k", "m"))
        }
        server.stop(0)
        seedPrefs {
            // A status string the enum does not know is stored on purpose.
            it[Keys.CUSTOM_PROVIDERS_JSON] =
                """[{"id":"p","name":"P","baseUrl":"u","apiKey":"k","models":[{"id":"m","name":"m","status":"BROKEN"}]}]"""
        }
        val model = runBlocking { store.loadProviders() }.single().models.single()
        // Loading falls back to UNKNOWN instead of failing on the unknown status.
        assertEquals(ConnectivityStatus.UNKNOWN, model.connectivityStatus)
    }
}
