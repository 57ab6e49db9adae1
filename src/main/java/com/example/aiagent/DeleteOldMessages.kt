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
        // Clamped to messages.size so no more entries are removed than exist. The toast reports
        // this clamped count, not the requested one.
        val toRemove = minOf(`LiveLiterals$MainActivityKt`.`Int$arg_0$call_minOf$val_count$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`(), messages.size)
        // Removing at one fixed index each pass takes a run of consecutive entries, as later ones
        // shift down. The isNotEmpty check stops removal once the list runs out.
        repeat(toRemove) { if (messages.isNotEmpty()) messages.removeAt(`LiveLiterals$MainActivityKt`.`Int$arg_0$call_removeAt$branch$if$fun_$anonymous$$arg_1$call_repeat$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`()) }
        Toast.makeText(context, `LiveLiterals$MainActivityKt`.`String$0$str$arg_1$call_makeText$$this$call_show$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`() + toRemove + `LiveLiterals$MainActivityKt`.`String$2$str$arg_1$call_makeText$$this$call_show$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`(), Toast.LENGTH_SHORT).show()
        showManageDialog.value = `LiveLiterals$MainActivityKt`.`Boolean$arg_0$call_$set_showManageDialog$$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_6$call_AlertDialog$branch$if$fun_ChatScreen`()
    }
}
