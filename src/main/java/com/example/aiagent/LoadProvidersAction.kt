package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Restores saved providers in scope, away from the click handler, then reports the outcome with a
 * short toast.
 */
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
                // Read only after a successful restore, so the list shows restored data.
                providersState.value = activity.dataStoreManager.loadProviders()
                Toast.makeText(context, `LiveLiterals$MainActivityKt`.`String$arg_1$call_makeText$$this$call_show$branch$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_7$call_SettingsScreen$branch_3$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(), Toast.LENGTH_SHORT).show()
            } else {
                // On failure providersState keeps its previous list.
                Toast.makeText(context, `LiveLiterals$MainActivityKt`.`String$arg_1$call_makeText$$this$call_show$else$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_7$call_SettingsScreen$branch_3$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
