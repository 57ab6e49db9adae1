package com.example.aiagent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable lambdas that MainActivityPaddedContent reads by name. */
object `ComposableSingletons$MainActivityKt` {
    /** Label of the no-workspace prompt's button. */
    val `lambda-2`: @Composable RowScope.() -> Unit = { Text("使用默认工作区") }
}
