package com.example.aiagent

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
