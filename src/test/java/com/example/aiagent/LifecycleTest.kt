/*
 * Checks what survives, or gets cleared, across activity recreation and application callbacks.
 * This covers chat history saved through DataStoreManager and memory-trim cleanup of temp and
 * cache files. It also covers the uncaught-exception handler the activity installs and the
 * all-files-access flow that recreates the activity once access is granted. Work posted by
 * lifecycleScope runs on the Robolectric main looper, so await idles that looper and pushes
 * snapshot changes on every poll before it evaluates its check.
 */
package com.example.aiagent

import android.app.AppOpsManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.Lifecycle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Cast to Application so the tests can call onTrimMemory and onLowMemory on it directly.
     */
    private val app get() = appContext() as Application

    /**
     * Reads through a fresh DataStoreManager in a blocking call, so the result is what was
     * persisted, not what the screen holds.
     */
    private fun savedChat() = runBlocking { DataStoreManager(appContext()).loadChatHistory() }

    /** waitUntil alone neither runs the main looper (lifecycleScope) nor sends snapshot changes. */
    private fun await(check: () -> Boolean) = compose.waitUntil(5_000) {
        // Without this, state written outside composition would not reach the UI before check
        // runs.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    /**
     * The settings tab label showing up is taken as the sign that the tab bar has loaded.
     */
    private fun waitForTabs() =
        compose.waitUntil(10_000) { compose.onAllNodesWithText("设置").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun chatHistorySurvivesARestart() {
        val stub = startStub()
        // The stored provider points at the local stub and its model is made active, so sending a
        // message gets a real HTTP reply.
        val scenario = compose.launchMain {
            it[Keys.CUSTOM_PROVIDERS_JSON] = """[{"id":"p","name":"S","baseUrl":"$stub/v1","apiKey":"test-key",
                "models":[{"id":"m","name":"stub-chat","status":"UNKNOWN","errorMessage":""}]}]"""
            it[Keys.ACTIVE_MODEL_ID] = "m"
        }
        compose.onNodeWithText("输入消息").performTextInput("remember me")
        compose.onNodeWithText("发送").performClick()
        // Waits for two saved entries: the user's message and the stub's reply, whose text reports
        // how many messages the stub received.
        await { savedChat().size == 2 && savedChat()[1].content.contains("received 2 messages") }
        // After recreate the tabs must load again before the restored messages can be checked on
        // screen.
        scenario.recreate()
        waitForTabs()
        await { compose.onAllNodesWithText("received 2 messages", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("remember me").assertExists()
        // Only the newest 100 messages are kept.
        val many = (1..101).map { Message("user", "m$it") }
        // Saves 101 messages, m1 to m101; loading must give m2 to m101, with only the oldest one
        // dropped.
        runBlocking { DataStoreManager(appContext()).saveChatHistory(many) }
        assertEquals(many.takeLast(100), savedChat())
    }

    @Test
    fun trimAtRunningLowClearsCacheAndTempFilesButKeepsChatHistory() {
        // Chat history is seeded in preferences to show that trimming leaves DataStore data
        // untouched.
        compose.launchMain { it[stringPreferencesKey("chat_history")] = """[{"role":"user","content":"hi"}]""" }
        // A temp_ file in filesDir and any file in cacheDir are expected to be deleted, while
        // chat_history.json in filesDir is expected to stay.
        val temp = File(app.filesDir, "temp_a").apply { writeText("x") }
        val chatFile = File(app.filesDir, "chat_history.json").apply { writeText("[]") }
        val cached = File(app.cacheDir, "c").apply { writeText("x") }
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        await { !temp.exists() && !cached.exists() }
        assertTrue(chatFile.exists())
        assertEquals(listOf(Message("user", "hi")), savedChat())
    }

    @Test
    fun lowMemoryRunsTheCleanupOfTheRecreatedActivity() {
        // The activity is recreated first, so the cleanup must come from the new instance, not
        // only from the first one.
        compose.launchMain().recreate()
        waitForTabs()
        val temp = File(app.filesDir, "temp_b").apply { writeText("x") }
        app.onLowMemory()
        await { !temp.exists() }
    }

    @Test
    fun uncaughtExceptionIsLoggedAndShownInADialog() {
        // The previous handler is restored in finally, because the default handler is process-wide
        // and outlives this test.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = mutableListOf<Throwable>()
        // Installed before launch so that the handler the activity sets wraps this recorder, and
        // anything it passes on lands in passedOn.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        try {
            compose.launchMain().recreate()
            waitForTabs()
            // A background thread's failure shows the dialog and the app goes on.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread(), RuntimeException("boom"))
            shadowOf(Looper.getMainLooper()).idle()
            // The failure is written to crash_log.txt in filesDir, with the exception class and
            // message.
            assertTrue(File(app.filesDir, "crash_log.txt").readText().contains("RuntimeException: boom"))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            assertEquals("程序错误", shadowOf(dialog).title)
            // A background failure is handled here and not forwarded to the earlier handler.
            assertTrue(passedOn.isEmpty())
            // The main looper cannot go on after its failure: the handler in place before ends the app.
            val fatal = RuntimeException("main")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, fatal)
            assertEquals(listOf<Throwable>(fatal), passedOn)
            // Logged once, although the activity was made twice.
            assertEquals(2, File(app.filesDir, "crash_log.txt").readText().split("RuntimeException: main").size)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun grantingAllFilesAccessRecreatesTheActivityOnce() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        val op = "android:manage_external_storage"
        // With the op ignored, launch finds all-files access missing and starts the system
        // settings screen checked below.
        appOps.setMode(op, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        val scenario = compose.launchMain()
        var first: MainActivity? = null
        scenario.onActivity {
            first = it
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(it).nextStartedActivity.action)
        }
        appOps.setMode(op, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        var second: MainActivity? = null
        // Going to CREATED and back to RESUMED acts like returning from the settings screen; with
        // access now allowed, a different activity instance must be resumed.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED).onActivity { second = it }
        assertNotSame(first, second)
        // A second round trip with access unchanged keeps the same instance, so recreation happens
        // only once.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            .onActivity { assertSame(second, it) }
    }
}
