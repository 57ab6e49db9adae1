package com.example.aiagent

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowEnvironment

/** The application context of the running test. */
fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** Clears the app's preferences, then writes what the test needs before the activity starts. */
fun seedPrefs(block: (MutablePreferences) -> Unit = {}) = runBlocking {
    appContext().dataStore.edit { it.clear(); block(it) }
}

/** A fresh workspace folder under the app's files. */
fun tempWorkspace(): File = File(appContext().filesDir, "ws-" + System.nanoTime()).apply { mkdirs() }

/** A device always has primary external storage; Robolectric's host gets one here. */
fun addExternalStorage() {
    ShadowEnvironment.addExternalDir("emulated-0")
}

/** Starts MainActivity with the given workspace saved and waits until the tab bar shows. */
fun ComposeTestRule.launchMain(workspace: File = tempWorkspace(), seed: (MutablePreferences) -> Unit = {}): ActivityScenario<MainActivity> {
    seedPrefs { it[Keys.WORKSPACE_PATH] = workspace.absolutePath; seed(it) }
    addExternalStorage()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    waitUntil(10_000) { onAllNodesWithText("设置").fetchSemanticsNodes().isNotEmpty() }
    return scenario
}

/**
 * Starts the stand-in provider and search server from stubs/ on 127.0.0.1 with the given key and
 * returns its address, e.g. "http://127.0.0.1:PORT". It stops with the test JVM.
 */
fun startStub(key: String = "test-key"): String {
    val port = ServerSocket(0).use { it.localPort }
    val process = ProcessBuilder("java", "stubs/ProviderStub.java", port.toString(), key).redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val first = process.inputStream.bufferedReader().readLine()
    check(first != null && first.contains("listening")) { "stub did not start: $first" }
    return "http://127.0.0.1:$port"
}
