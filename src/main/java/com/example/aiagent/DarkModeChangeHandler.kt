/*
 * Acts as a (Boolean) -> Unit callback that applies the dark mode flag to Compose state at once
 * and then saves it with SaveDarkModeAction.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for dark mode changes. Updates state and persists preference.
 */
class DarkModeChangeHandler(
    private val scope: CoroutineScope,
    private val isDarkModeDelegate: MutableState<Boolean>,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        isDarkModeDelegate.value = enabled
        // If scope is cancelled before this coroutine runs, the preference may not be saved.
        scope.launch {
            SaveDarkModeAction(activity, enabled)()
        }
    }
}
