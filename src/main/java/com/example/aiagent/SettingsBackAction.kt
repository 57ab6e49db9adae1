package com.example.aiagent

/** Settings' back button: does what the system Back does. */
internal class SettingsBackAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.onBackPressedDispatcher.onBackPressed()
    }
}
