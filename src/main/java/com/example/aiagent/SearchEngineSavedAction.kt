/*
 * Applies a new search engine name and base URL to the activity fields and the Compose states
 * right away, then persists them on a coroutine.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchEngineSavedAction(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val searchNameState: MutableState<String>,
    private val searchUrlState: MutableState<String>,
) : (String, String) -> Unit {
    override fun invoke(newName: String, newUrl: String) {
        activity.searchEngineName = newName
        activity.searchBaseUrl = newUrl
        searchNameState.value = newName
        searchUrlState.value = newUrl
        // Saving runs after the in-memory values change, so the UI shows the new engine before the
        // save finishes.
        scope.launch {
            activity.dataStoreManager.saveSearchEngine(newName, newUrl)
        }
    }
}
