/*
 * A no-argument callback that empties the shared message list, shows a short toast and hides the
 * manage dialog.
 */
package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ClearAllMessages(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val showManageDialog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        messages.clear()
        Toast.makeText(context, "已清空所有消息", Toast.LENGTH_SHORT).show()
        showManageDialog.value = false
    }
}
