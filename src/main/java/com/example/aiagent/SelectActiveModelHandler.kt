/*
 * Follows the same flow as ActiveModelIdChangeHandler: it sets the model id in Compose state, then
 * saves it through SelectActiveModelAction on scope.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for selecting active model. Updates state and persists selection.
 */
class SelectActiveModelHandler(
    private val scope: CoroutineScope,
    private val activeModelIdDelegate: MutableState<String?>,
    private val activity: MainActivity
) : (String) -> Unit {
    override operator fun invoke(id: String) {
        // State is written before the save is launched, so the UI does not wait on storage.
        activeModelIdDelegate.value = id
        scope.launch {
            SelectActiveModelAction(activity, id)()
        }
    }
}
