package com.example.aiagent

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ClearAllMessages(
    private val messages: MutableList<Message>,
    private val context: Context,
    private val showManageDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Empties the whole history, then shows a fixed toast and writes showManageDialog. Unlike
     * DeleteOldMessages, no count is reported.
     */
    override operator fun invoke() {
        messages.clear()
        Toast.makeText(context, `LiveLiterals$MainActivityKt`.`String$arg_1$call_makeText$$this$call_show$fun_$anonymous$$arg_0$call_Button_1$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`(), Toast.LENGTH_SHORT).show()
        showManageDialog.value = `LiveLiterals$MainActivityKt`.`Boolean$arg_0$call_$set_showManageDialog$$fun_$anonymous$$arg_0$call_Button_1$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`()
    }
}
