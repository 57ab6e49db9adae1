package com.example.aiagent

import androidx.compose.runtime.MutableState

/** "Close" in the in-app editor dialog, without saving. */
internal class FileScreenEditDialogClose(
    private val showEditDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the dialog but keeps editText, so the unsaved text remains in state.
     */
    override fun invoke() {
        showEditDialogDelegate.value = LiveLiteralsMainActivity.editDialogHidden
    }
}
