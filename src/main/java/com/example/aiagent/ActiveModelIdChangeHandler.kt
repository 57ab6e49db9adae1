/*
 * Acts as a (String) -> Unit callback that writes a newly chosen model id into Compose state, then
 * persists it through SaveActiveModelIdAction.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for active model id changes. Updates state and persists selection.
 */
class ActiveModelIdChangeHandler(
    private val scope: CoroutineScope,
    private val activeModelIdDelegate: MutableState<String?>,
    private val activity: MainActivity
) : (String) -> Unit {
    override operator fun invoke(newId: String) {
        activeModelIdDelegate.value = newId
        // Saving is launched after the state write, so the UI shows the new id without waiting for
        // storage.
        scope.launch {
            SaveActiveModelIdAction(activity, newId)()
        }
    }
}
