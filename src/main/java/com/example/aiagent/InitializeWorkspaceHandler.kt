/*
 * Turns InitializeWorkspaceAction into a plain callback: each call launches a coroutine on scope
 * that builds a fresh action from the shared delegates and runs it.
 */
package com.example.aiagent

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for initializing workspace.
 */
class InitializeWorkspaceHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val activity: MainActivity,
    private val workspacePathDelegate: MutableState<String>,
    private val workspaceDelegate: MutableState<File?>
) {
    operator fun invoke() {
        scope.launch {
            // Calls made in quick succession each start their own initialization.
            InitializeWorkspaceAction(context, activity, workspacePathDelegate, workspaceDelegate)()
        }
    }
}
