/*
 * Renders one chat message of a lazy list as a full-width card. The container color depends on the
 * message role, and MessageCardContent fills the card body.
 */
package com.example.aiagent

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChatItemContent(private val items: List<Message>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val msg = items[index]
        val isUser = msg.role == "user"
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
        // Only the role "user" gets primaryContainer; any other role, including "assistant", gets
        // secondaryContainer.
        val cardColor = if (isUser) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.secondaryContainer
        Card(modifier = cardModifier, colors = CardDefaults.cardColors(containerColor = cardColor)) {
            MessageCardContent(isUser, msg)(this)
        }
    }
}
