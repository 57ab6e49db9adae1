/*
 * Streams a model reply into a new assistant message, optionally folding web search results into
 * the query first. The last entry of messages is taken to be the user's message.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

suspend fun sendChatMessage(
    userMsg: String,
    searchBaseUrl: String,
    messages: MutableList<Message>,
    activeProvider: ProviderConfig,
    activeModel: ModelConfig,
    searchMode: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    var finalQuery = userMsg
    if (searchMode.value && searchBaseUrl.isNotBlank()) {
        val searchResult = SearchService.search(userMsg, searchBaseUrl)
        // Search output is used only when it is nonempty and has no failure or no-results marker.
        if (searchResult.isNotEmpty() && !searchResult.contains(SearchService.FAILED) && !searchResult.contains(SearchService.NO_RESULTS)) {
            finalQuery = "以下是网络搜索结果：\n" + searchResult + "\n\n请结合以上搜索结果回答问题：" + userMsg
        }
    }

    val allMessages = buildList {
        // The system prompt is prepended only on the first turn, when the list holds one user
        // message.
        if (messages.size == 1 && messages.first().role == "user") add(Message("system", "你是一个乐于助人的 AI 助手，请用 Markdown 格式回答。"))
        addAll(messages)
    }.toMutableList()

    // The model sees the search-augmented query in place of the user's last message
    if (finalQuery != userMsg && allMessages.isNotEmpty()) {
        allMessages[allMessages.size - 1] = Message("user", finalQuery)
    }

    // This message is added after allMessages was copied, so the model never sees it;
    // ChatStreamCollector fills it.
    val assistantMsgObj = Message("assistant", "")
    messages.add(assistantMsgObj)
    AiService.chatStream(
        activeProvider.baseUrl,
        activeProvider.apiKey,
        activeModel.name,
        allMessages
    ).collect(ChatStreamCollector(messages))
    isLoading.value = false
}
