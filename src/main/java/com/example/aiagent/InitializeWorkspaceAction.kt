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
        // The path is read when the coroutine runs, not when the handler was called, so later
        // edits are included.
        val path = workspacePathDelegate.value
        val newWs = FileManager.initializeWorkspace(context, path)
        // A null result means no workspace could be created. The previous workspace value is then
        // left as it was.
        if (newWs != null) {
            workspaceDelegate.value = newWs
            Toast.makeText(
                context,
                `LiveLiterals$MainActivityKt`.`String$arg_1$call_makeText$$this$call_show$branch$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // No workspace could be created; ask for storage permissions again
            activity.checkAndRequestPermissions()
        }
    }
}
