/*
 * A callback that removes up to ten of the oldest messages from the front of the list, reports the
 * count in a toast, then hides the manage dialog.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class DeleteOldMessages(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val showManageDialog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        // With three messages, toRemove is 3 and the toast reports 3.
        val toRemove = minOf(10, messages.size)
        repeat(toRemove) { if (messages.isNotEmpty()) messages.removeAt(0) }
        Toast.makeText(context, "已删除 " + toRemove + " 条旧消息", Toast.LENGTH_SHORT).show()
        showManageDialog.value = false
    }
}
