package com.example.aiagent

/**
 * Action to persist active model id.
 */
class SaveActiveModelIdAction(
    private val activity: MainActivity,
    private val newId: String
) {
    suspend operator fun invoke() {
        // Suspends until the store holds newId. The in-memory selection is set by the caller.
        activity.dataStoreManager.saveActiveModelId(newId)
    }
}
