/*
 * Appends each streamed text chunk to the last message, but only when that message has the role
 * "assistant"; otherwise the chunk is dropped.
 */
package com.example.aiagent

import kotlinx.coroutines.flow.FlowCollector

class ChatStreamCollector(private val messages: MutableList<Message>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val last = messages.lastOrNull()
        if (last?.role == "assistant") {
            messages[messages.size - 1] = last.copy(content = last.content + value)
        }
    }
}
