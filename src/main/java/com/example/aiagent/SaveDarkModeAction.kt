package com.example.aiagent

/**
 * Action to save dark mode preference.
 */
class SaveDarkModeAction(
    private val activity: MainActivity,
    private val enabled: Boolean
) {
    suspend operator fun invoke() {
        // Suspends until the preference store has written the flag, so it must run inside a
        // coroutine.
        activity.dataStoreManager.saveDarkMode(enabled)
    }
}
