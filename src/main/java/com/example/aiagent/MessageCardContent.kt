/*
 * Renders one chat message inside a column: when isUser is true, the content is plain Text in
 * bodyLarge; otherwise it goes through MarkdownText in bodyMedium, both padded 12dp.
 */
package com.example.aiagent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 消息卡片内容：用户消息纯文本，助手消息 Markdown 渲染 */
class MessageCardContent(
    private val isUser: Boolean,
    private val msg: Message
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only the isUser flag chooses the renderer; no field of msg is checked for this.
        if (isUser) {
            Text(msg.content, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyLarge)
        } else {
            MarkdownText(msg.content, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
