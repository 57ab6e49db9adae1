package com.example.aiagent

import kotlinx.coroutines.flow.FlowCollector

/**
 * Appends each streamed chunk to the content of the last message in messages.
 */
class ChatStreamCollector(private val messages: MutableList<Message>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val last = messages.lastOrNull()
        // Chunks are dropped when the last message's role does not match, including when messages
        // is empty.
        if (last?.role == `LiveLiterals$MainActivityKt`.`String$arg_1$call_EQEQ$cond$if$fun_$anonymous$$arg_0$call_collect$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()) {
            messages[messages.size - `LiveLiterals$MainActivityKt`.`Int$arg_0$call_minus$arg_0$call_set$branch$if$fun_$anonymous$$arg_0$call_collect$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()] = last.copy(content = last.content + value)
        }
    }
}
