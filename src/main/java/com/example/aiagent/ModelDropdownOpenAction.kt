package com.example.aiagent

import androidx.compose.runtime.MutableState

/** 下拉菜单的关闭请求回调：更新展开状态并重置搜索文本 */
class ModelDropdownOpenAction(
    private val modelExpanded: MutableState<Boolean>,
    private val modelSearchText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Writes the same expanded flag and search text values as the item click in
        // ModelDropdownContent, so both paths leave the menu in matching state.
        modelExpanded.value = `LiveLiterals$MainActivityKt`.`Boolean$arg_0$call_$set_modelExpanded$$fun_$anonymous$$arg_1$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
        modelSearchText.value = `LiveLiterals$MainActivityKt`.`String$arg_0$call_$set_modelSearchText$$fun_$anonymous$$arg_1$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
    }
}
