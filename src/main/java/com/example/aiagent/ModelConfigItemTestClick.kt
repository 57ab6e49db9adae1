/*
 * Tests whether the provider's endpoint answers for the model name currently typed in the draft,
 * not the name stored on the model. It raises a testing flag, runs the check in a coroutine on the
 * given scope, records the outcome on the model, reports it in a toast, then passes the model to
 * onUpdate and lowers the flag.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs a connectivity test for the current model draft and updates its status/error message. */
internal class ModelConfigItemTestClick(
    private val scope: CoroutineScope,
    private val isTestingDelegate: MutableState<Boolean>,
    private val provider: ProviderConfig,
    private val model: ModelConfig,
    private val context: Context,
    private val onUpdate: (ModelConfig) -> Unit,
    private val modelNameDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        isTestingDelegate.value = LiveLiteralsMainActivity.testingOn
        scope.launch {
            val result =
                AiService.testConnection(
                    provider.baseUrl,
                    provider.apiKey,
                    modelNameDelegate.value,
                )
            // Success clears any earlier error message. Failure stores the returned message, which
            // the error text then shows, and uses a long toast.
            when (result) {
                is ConnectivityResult.Success -> {
                    model.connectivityStatus = ConnectivityStatus.SUCCESS
                    model.errorMessage = null
                    Toast
                        .makeText(
                            context,
                            LiveLiteralsMainActivity.successToast,
                            Toast.LENGTH_SHORT,
                        ).show()
                }

                is ConnectivityResult.Failure -> {
                    model.connectivityStatus = ConnectivityStatus.FAILED
                    model.errorMessage = result.message
                    Toast
                        .makeText(
                            context,
                            LiveLiteralsMainActivity.failureToastPrefix + result.message,
                            Toast.LENGTH_LONG,
                        ).show()
                }
            }
            // The same model instance, mutated above, is handed to onUpdate; the testing flag is
            // reset after either outcome.
            onUpdate(model)
            isTestingDelegate.value = LiveLiteralsMainActivity.testingOff
        }
    }
}
