package com.example.aiagent

import androidx.compose.runtime.MutableState

/**
 * The last entry of messages is treated as the user's turn. When search results are used, that
 * entry is replaced in the request only.
 */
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
    // Search runs only with searchMode on and a non-blank base URL. An empty result, or one
    // containing either checked substring, leaves finalQuery as userMsg.
    if (searchMode.value && searchBaseUrl.isNotBlank()) {
        val searchResult = SearchService.search(userMsg, searchBaseUrl)
        if (searchResult.isNotEmpty() && !searchResult.contains(`LiveLiterals$MainActivityKt`.`String$arg_0$call_contains$$this$call_not$branch$cond$cond$if$branch$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()) && !searchResult.contains(`LiveLiterals$MainActivityKt`.`String$arg_0$call_contains$$this$call_not$branch$cond$if$branch$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`())) {
            finalQuery = `LiveLiterals$MainActivityKt`.`String$0$str$set_finalQuery$branch$if$branch$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`() + searchResult + `LiveLiterals$MainActivityKt`.`String$2$str$set_finalQuery$branch$if$branch$if$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`() + userMsg
        }
    }

    // With exactly the checked message count and a first message of the checked role, one extra
    // message is placed ahead of the history.
    val allMessages = buildList {
        if (messages.size == `LiveLiterals$MainActivityKt`.`Int$arg_1$call_EQEQ$cond$cond$if_1$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`() && messages.first().role == `LiveLiterals$MainActivityKt`.`String$arg_1$call_EQEQ$branch$cond$if_1$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()) add(Message(`LiveLiterals$MainActivityKt`.`String$arg_0$call_$init$$arg_0$call_add$branch$if_1$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`(), `LiveLiterals$MainActivityKt`.`String$arg_1$call_$init$$arg_0$call_add$branch$if_1$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()))
        addAll(messages)
    }.toMutableList()

    // The model sees the search-augmented query in place of the user's last message
    if (finalQuery != userMsg && allMessages.isNotEmpty()) {
        // Only the request copy changes; messages keeps the text the user typed.
        allMessages[allMessages.size - `LiveLiterals$MainActivityKt`.`Int$arg_0$call_minus$arg_0$call_set$branch$if_2$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()] = Message(`LiveLiterals$MainActivityKt`.`String$arg_0$call_$init$$arg_1$call_set$branch$if_2$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`(), finalQuery)
    }

    // The empty reply is added before streaming so ChatStreamCollector has a last entry to append
    // to. It is not in allMessages, so the request omits it.
    val assistantMsgObj = Message(`LiveLiterals$MainActivityKt`.`String$arg_0$call_$init$$val_assistantMsg$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`(), `LiveLiterals$MainActivityKt`.`String$arg_1$call_$init$$val_assistantMsg$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`())
    messages.add(assistantMsgObj)
    AiService.chatStream(
        activeProvider.baseUrl,
        activeProvider.apiKey,
        activeModel.name,
        allMessages
    ).collect(ChatStreamCollector(messages))
    // This line is reached only after the stream completes normally. If search or chatStream
    // throws, isLoading is not written here.
    isLoading.value = `LiveLiterals$MainActivityKt`.`Boolean$arg_0$call_$set_isLoading$$fun_$anonymous$$arg_2$call_launch$fun_$anonymous$$arg_0$call_Button$fun_$anonymous$$arg_3$call_Row_1$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
}
