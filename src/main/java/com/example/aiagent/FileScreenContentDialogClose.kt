/*
 * Close action for the content dialog: invoking it writes the hidden constant into the shared
 * visibility state.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

/** "Close" on the content dialog. */
internal class FileScreenContentDialogClose(
    private val showContentDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showContentDialogDelegate.value = LiveLiteralsMainActivity.contentDialogHidden
    }
}
