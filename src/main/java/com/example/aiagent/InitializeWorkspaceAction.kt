/*
 * Creates the workspace at the path currently held in state through FileManager. On success it
 * publishes the directory into Compose state and shows a short toast; on a null result it asks
 * MainActivity to check permissions again.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Action to initialize the workspace directory.
 */
class InitializeWorkspaceAction(
    private val context: Context,
    private val activity: MainActivity,
    private val workspacePathDelegate: MutableState<String>,
    private val workspaceDelegate: MutableState<File?>
) {
    suspend operator fun invoke() {
        // The path is read when the action runs, not when it is constructed.
        val path = workspacePathDelegate.value
        val newWs = FileManager.initializeWorkspace(context, path)
        // On null the previous workspace value is left unchanged.
        if (newWs != null) {
            workspaceDelegate.value = newWs
            Toast.makeText(
                context,
                "工作区已就绪",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // No workspace could be created; ask for storage permissions again
            activity.checkAndRequestPermissions()
        }
    }
}
