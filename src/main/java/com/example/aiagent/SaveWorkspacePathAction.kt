/*
 * Saves the new path first, then creates the workspace at that path and publishes the result to
 * Compose state.
 */
package com.example.aiagent

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Action to save workspace path and re-initialize workspace.
 */
class SaveWorkspacePathAction(
    private val activity: MainActivity,
    private val newPath: String,
    private val context: Context,
    private val workspaceDelegate: MutableState<File?>
) {
    suspend operator fun invoke() {
        activity.dataStoreManager.saveWorkspacePath(newPath)
        val newWs = FileManager.initializeWorkspace(context, newPath)
        // Unlike InitializeWorkspaceAction, a null result overwrites the previous workspace here.
        workspaceDelegate.value = newWs
    }
}
