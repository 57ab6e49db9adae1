/*
 * Restores provider configs from backup on a coroutine in the given scope. If the restore reports
 * success, it reloads the list into the shared Compose state. Either way, a short toast reports
 * the outcome.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadProvidersAction(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val context: Context,
    private val providersState: MutableState<List<ProviderConfig>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Reload the provider list only when the restore succeeded
            val success = activity.dataStoreManager.restoreProviders()
            if (success) {
                // Assigning the value recomposes any UI that reads providersState. On failure this
                // line is skipped, so the current list stays as it was.
                providersState.value = activity.dataStoreManager.loadProviders()
                Toast.makeText(context, "已从备份恢复供应商配置", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "没有可恢复的备份", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
