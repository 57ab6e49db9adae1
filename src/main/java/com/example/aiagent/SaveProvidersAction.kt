/*
 * Writes the full provider list through the activity's dataStoreManager and must be invoked from a
 * coroutine.
 */
package com.example.aiagent

/**
 * Action to save provider configurations.
 */
class SaveProvidersAction(
    private val activity: MainActivity,
    private val newProviders: List<ProviderConfig>
) {
    suspend operator fun invoke() {
        activity.dataStoreManager.saveProviders(newProviders)
    }
}
