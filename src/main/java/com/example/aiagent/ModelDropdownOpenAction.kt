/*
 * A no-argument callback that closes the dropdown and clears its search text, the same reset done
 * when an item is chosen.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

/** 下拉菜单的关闭请求回调：更新展开状态并重置搜索文本 */
class ModelDropdownOpenAction(
    private val modelExpanded: MutableState<Boolean>,
    private val modelSearchText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        modelExpanded.value = false
        modelSearchText.value = ""
    }
}
