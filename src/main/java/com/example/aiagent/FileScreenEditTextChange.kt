package com.example.aiagent

import androidx.compose.runtime.MutableState

/** Keeps the text field bound to the in-progress edit text. */
internal class FileScreenEditTextChange(
    private val editTextDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores every change unchecked; nothing reaches the file until save.
     */
    override fun invoke(it: String) {
        editTextDelegate.value = it
    }
}
