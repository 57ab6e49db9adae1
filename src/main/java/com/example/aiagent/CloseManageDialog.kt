package com.example.aiagent

import androidx.compose.runtime.MutableState

/**
 * Only writes showManageDialog; messages and other state are left as they are.
 */
class CloseManageDialog(private val showManageDialog: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { showManageDialog.value = `LiveLiterals$MainActivityKt`.`Boolean$arg_0$call_$set_showManageDialog$$fun_$anonymous$$arg_0$call_TextButton$fun_$anonymous$$arg_1$call_AlertDialog$branch$if$fun_ChatScreen`() }
}
