package com.example.aiagent

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the picked path at once, then hands the workspace update to SaveWorkspacePathAction in scope.
 */
internal class WorkspacePickedAction(
    private val scope: CoroutineScope,
    private val workspacePathState: MutableState<String>,
    private val activity: MainActivity,
    private val context: Context,
    private val workspaceState: MutableState<File?>,
) : (String) -> Unit {
    override fun invoke(newPath: String) {
        workspacePathState.value = newPath
        scope.launch {
            SaveWorkspacePathAction(activity, newPath, context, workspaceState)()
        }
    }
}
