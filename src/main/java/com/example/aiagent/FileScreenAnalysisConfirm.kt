package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

/** Confirm in the analysis dialog: adds the analysis result to the messages as a prefixed message,
 * closes the dialog and shows a toast. */
internal class FileScreenAnalysisConfirm(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val analysisResultDelegate: MutableState<String?>,
    private val showAnalysisDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Requires analysisResult to be set: a null throws before any message is added, so the dialog
     * stays open and no toast shows.
     */
    override fun invoke() {
        // Read through the state when used, so the latest result is taken.
        val analysisResult by analysisResultDelegate
        messages.add(
            Message(
                LiveLiteralsMainActivity.analysisMessageRole,
                LiveLiteralsMainActivity.analysisMessagePrefix + analysisResult!!,
            ),
        )
        showAnalysisDialogDelegate.value = LiveLiteralsMainActivity.analysisDialogHidden
        Toast.makeText(
            context,
            LiveLiteralsMainActivity.analysisToast,
            Toast.LENGTH_SHORT,
        ).show()
    }
}
