/*
 * Save action for the in-app editor. It reads the open file and edited text from shared Compose
 * state, writes the text to that file, confirms with a toast, then hides the editor dialog.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import java.io.File

/** "Save" in the in-app editor: writes the edited text back to the open file. */
internal class FileScreenEditSave(
    private val editingFileDelegate: MutableState<File?>,
    private val context: Context,
    private val editTextDelegate: MutableState<String>,
    private val showEditDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val editingFile by editingFileDelegate
        // With no file being edited, nothing is written, no toast appears and the dialog stays
        // open.
        editingFile?.let {
            val editText by editTextDelegate
            FileManager.writeText(it, editText)
            Toast.makeText(
                context,
                LiveLiteralsMainActivity.editSavedToast,
                Toast.LENGTH_SHORT,
            ).show()
            showEditDialogDelegate.value = LiveLiteralsMainActivity.editDialogHidden
        }
    }
}
