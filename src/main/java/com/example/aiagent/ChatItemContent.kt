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

/**
 * Renders the chat row for one index; index must be within items' bounds or the lookup throws.
 */
class ChatItemContent(private val items: List<Message>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val msg = items[index]
        val isUser = msg.role == `LiveLiterals$MainActivityKt`.`String$arg_1$call_EQEQ$val_isUser$fun_$anonymous$$arg_3$call_items$fun_$anonymous$$arg_8$call_LazyColumn$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = `LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_1$call_padding$arg_0$call_Card$fun_$anonymous$$arg_3$call_items$fun_$anonymous$$arg_8$call_LazyColumn$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`().dp)
        // User and non-user messages get different container colors, so the speaker is visible
        // without reading the role.
        val cardColor = if (isUser) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.secondaryContainer
        Card(modifier = cardModifier, colors = CardDefaults.cardColors(containerColor = cardColor)) {
            MessageCardContent(isUser, msg)(this)
        }
    }
}
