package com.example.aiagent

/**
 * Action to persist the selected active model id.
 */
class SelectActiveModelAction(
    private val activity: MainActivity,
    private val id: String
) {
    suspend operator fun invoke() {
        // Writes the same store entry as SaveActiveModelIdAction, through saveActiveModelId.
        activity.dataStoreManager.saveActiveModelId(id)
    }
}
