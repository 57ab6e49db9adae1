package com.example.aiagent

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.flow.drop

/**
 * Fills the screen's states from the data store while the spinner shows. A saved search engine
 * replaces the defaults only where it has a value.
 */
suspend fun loadInitialState(
    activity: MainActivity,
    context: Context,
    messages: SnapshotStateList<Message>,
    providers: MutableState<List<ProviderConfig>>,
    activeModelId: MutableState<String?>,
    workspacePath: MutableState<String>,
    workspace: MutableState<File?>,
    searchNameState: MutableState<String>,
    searchUrlState: MutableState<String>,
    isDarkMode: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    isLoading.value = true
    val store = activity.dataStoreManager
    providers.value = store.loadProviders()
    activeModelId.value = store.loadActiveModelId()
    store.loadWorkspacePath()?.let { workspacePath.value = it }
    workspace.value = FileManager.initializeWorkspace(context, workspacePath.value)
    activity.workspaceInitialized = workspace.value != null
    val (name, url) = store.loadSearchEngine()
    if (name.isNotBlank()) {
        activity.searchEngineName = name
        searchNameState.value = name
    }
    if (url.isNotBlank()) {
        activity.searchBaseUrl = url
        searchUrlState.value = url
    }
    isDarkMode.value = store.loadDarkMode()
    messages.addAll(store.loadChatHistory())
    isLoading.value = false
}

/**
 * Saves the chat history on every change. The list as it is when collection starts (still empty
 * before loadInitialState has read the history) is skipped, so the saved history is not overwritten.
 */
suspend fun observeMessages(messages: SnapshotStateList<Message>, activity: MainActivity) {
    snapshotFlow { messages.toList() }
        .drop(1)
        .collect { activity.dataStoreManager.saveChatHistory(it) }
}

/** Saves the folder chosen in the system picker and switches the workspace to it. */
suspend fun applyPickedDirectory(activity: MainActivity, path: String) {
    activity.dataStoreManager.saveWorkspacePath(path)
    activity.refreshWorkspace()
}

/** The same cleanup as onTrimMemory, run when MemoryGuard reports low memory. */
suspend fun lowMemoryCleanup(activity: MainActivity) {
    activity.dataStoreManager.clearCache(true)
    MemoryGuard.forceGC()
}
