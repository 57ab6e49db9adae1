/*
 * Acts as a callback for a replaced provider list: the whole list is written into Compose state
 * first, then SaveProvidersAction stores it in a coroutine launched on scope.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for provider changes. Updates state and persists new provider list.
 */
class ProvidersChangeHandler(
    private val scope: CoroutineScope,
    private val providersDelegate: MutableState<List<ProviderConfig>>,
    private val activity: MainActivity
) : (List<ProviderConfig>) -> Unit {
    override operator fun invoke(newProviders: List<ProviderConfig>) {
        providersDelegate.value = newProviders
        scope.launch {
            SaveProvidersAction(activity, newProviders)()
        }
    }
}
