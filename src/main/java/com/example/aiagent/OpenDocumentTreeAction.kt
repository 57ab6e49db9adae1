/*
 * Opens the system directory-tree picker by launching ACTION_OPEN_DOCUMENT_TREE through the
 * activity's directoryPickerLauncher.
 */
package com.example.aiagent

import android.content.Intent

internal class OpenDocumentTreeAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        activity.directoryPickerLauncher.launch(intent)
    }
}
