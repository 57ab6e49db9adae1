package com.example.aiagent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

/** "Edit" on the content dialog: closes it and loads the file content into the edit text. */
internal class FileScreenContentDialogEdit(
    private val showContentDialogDelegate: MutableState<Boolean>,
    private val fileContentDelegate: MutableState<String>,
    private val editTextDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Replaces any earlier unsaved edit text with the current file content; it does not open the
     * editor dialog itself.
     */
    override fun invoke() {
        val fileContent by fileContentDelegate
        showContentDialogDelegate.value = LiveLiteralsMainActivity.contentDialogHidden
        editTextDelegate.value = fileContent // Полностью текст для редактирования
    }
}
