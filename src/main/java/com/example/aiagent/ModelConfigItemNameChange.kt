package com.example.aiagent

import androidx.compose.runtime.MutableState

/** Updates the model-name draft on every keystroke. */
internal class ModelConfigItemNameChange(
    private val modelNameDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Only the draft changes; the connectivity test reads this value.
     */
    override fun invoke(it: String) {
        modelNameDelegate.value = it
    }
}
