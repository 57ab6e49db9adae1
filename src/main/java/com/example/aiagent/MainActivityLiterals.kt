/*
 * Supplies constants through functions with no arguments: keys and file names for stored data, tab
 * labels, the texts shown when no workspace is available, sizes, a colour and flags. Readers reach
 * each value by the full function name, so renaming a function breaks its reader even when the
 * value stays the same. Many string values appear under several names. A key change has to be made
 * in every function that returns it, for example both dark_mode functions, or the readers no
 * longer agree.
 */
package com.example.aiagent

/**
 * The literals that DataStoreManager, MainScreenContent and MainActivityPaddedContent read by name.
 * Each function returns one fixed value; values that must agree (JSON keys, key and file names) are
 * repeated under each name that reads them.
 */
@Suppress("FunctionName")
object `LiveLiterals$MainActivityKt` {
    /**
     * Of the five Boolean functions here, only 442 returns true.
     */
    fun `Boolean$branch$if$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`(): Boolean = false
    fun `Boolean$branch$when$fun_$anonymous$$arg_0$call_map$$$this$call_first$fun_loadDarkMode$class_DataStoreManager`(): Boolean = false
    fun `Boolean$catch$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`(): Boolean = false
    fun `Boolean$param_keepChatHistory$fun_clearCache$class_DataStoreManager`(): Boolean = false
    fun `Boolean$try$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`(): Boolean = true
    /**
     * The names of the next four differ only in the Spacer, Spacer_1 and Spacer_2 and Icon parts,
     * so a reader matched to the wrong name gets a different one of 16, 8, 24 or 64.
     */
    fun `Int$$$this$call_$get_dp$$arg_0$call_height$arg_0$call_Spacer$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 16
    fun `Int$$$this$call_$get_dp$$arg_0$call_height$arg_0$call_Spacer_1$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 8
    fun `Int$$$this$call_$get_dp$$arg_0$call_height$arg_0$call_Spacer_2$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 24
    fun `Int$$$this$call_$get_dp$$arg_0$call_size$arg_2$call_Icon$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 64
    fun `Int$$$this$call_until$$$this$call_map$try$fun_loadChatHistory$class_DataStoreManager`(): Int = 0
    fun `Int$arg_0$call_mutableStateOf$fun_$anonymous$$arg_0$call_remember$val_selectedTab$delegate$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 0
    /**
     * 100 stands alone, while 450 and 455 both return 50. Those two are separate functions, so
     * changing one leaves the other at 50.
     */
    fun `Int$arg_0$call_takeLast$$$this$call_forEach$fun_saveChatHistory$class_DataStoreManager`(): Int = 100
    fun `Int$arg_0$call_takeLast$branch$if$val_trimmed$fun_saveCommandHistory$class_DataStoreManager`(): Int = 50
    /**
     * The four EQEQ values 0, 1, 2 and 3 sit under names that differ only in cond, cond_1, cond_2
     * and cond_3.
     */
    fun `Int$arg_1$call_EQEQ$cond$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 0
    fun `Int$arg_1$call_EQEQ$cond_1$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 1
    fun `Int$arg_1$call_EQEQ$cond_2$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 2
    fun `Int$arg_1$call_EQEQ$cond_3$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Int = 3
    fun `Int$arg_1$call_greater$cond$if$val_trimmed$fun_saveCommandHistory$class_DataStoreManager`(): Int = 50
    /**
     * This is declared Long because 0xFFFFA000, which is 4294942720, is larger than Int's maximum
     * of 2147483647.
     */
    fun `Long$arg_0$call_Color$arg_3$call_Icon$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): Long = 0xFFFFA000
    /**
     * The four tab labels read chat, files, terminal and settings, under names that differ only in
     * the leading index 0 to 3.
     */
    fun `String$0$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): String = "聊天"
    /**
     * This is a single line feed with no carriage return.
     */
    fun `String$0$vararg$arg_0$call_split$else$if$fun_loadCommandHistory$class_DataStoreManager`(): String = "\n"
    fun `String$1$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): String = "文件"
    fun `String$2$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): String = "终端"
    fun `String$3$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): String = "设置"
    /**
     * This heading and the next line tell the user that no usable workspace was found and ask them
     * to grant file access or choose a folder in settings.
     */
    fun `String$arg_0$call_Text$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): String = "未找到可用的工作区"
    fun `String$arg_0$call_Text_1$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(): String = "请授予文件访问权限或在设置中选择工作区文件夹"
    /**
     * The same "dark_mode" key is returned by 465, so the two are changed together.
     */
    fun `String$arg_0$call_booleanPreferencesKey$arg_0$call_get$val_tmp0_elvis_lhs$fun_$anonymous$$arg_0$call_map$$$this$call_first$fun_loadDarkMode$class_DataStoreManager`(): String = "dark_mode"
    fun `String$arg_0$call_booleanPreferencesKey$arg_0$call_set$fun_$anonymous$$arg_0$call_edit$fun_saveDarkMode$class_DataStoreManager`(): String = "dark_mode"
    /**
     * "models" is also returned by 486 and 487.
     */
    fun `String$arg_0$call_getJSONArray$val_modelsArray$body$loop$fun_loadProviders$class_DataStoreManager`(): String = "models"
    /**
     * "errorMessage" is also returned by 482 and 483.
     */
    fun `String$arg_0$call_optString$arg_3$call_$init$$arg_0$call_add$body$loop$body$loop$fun_loadProviders$class_DataStoreManager`(): String = "errorMessage"
    /**
     * The same suffix gives different keys at different nesting: put_2 returns "status" under the
     * longer names and "baseUrl" under the shorter ones, so match on the whole name.
     */
    fun `String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "id"
    fun `String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "id"
    /**
     * "role" and "content" at 475 are the only keys under the saveChatHistory names.
     */
    fun `String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_saveChatHistory$class_DataStoreManager`(): String = "role"
    fun `String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "id"
    fun `String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "id"
    fun `String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "name"
    fun `String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "name"
    fun `String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_saveChatHistory$class_DataStoreManager`(): String = "content"
    fun `String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "name"
    fun `String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "name"
    fun `String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "status"
    fun `String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "status"
    fun `String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "baseUrl"
    fun `String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "baseUrl"
    fun `String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "errorMessage"
    fun `String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "errorMessage"
    /**
     * "apiKey" appears twice, here and at 485.
     */
    fun `String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "apiKey"
    fun `String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "apiKey"
    fun `String$arg_0$call_put_4$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "models"
    fun `String$arg_0$call_put_4$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = "models"
    /**
     * The "chat_history" key is shared with 489.
     */
    fun `String$arg_0$call_stringPreferencesKey$arg_0$call_get$val_tmp0_elvis_lhs$fun_$anonymous$$arg_0$call_map$$$this$call_first$val_str$fun_loadChatHistory$class_DataStoreManager`(): String = "chat_history"
    fun `String$arg_0$call_stringPreferencesKey$arg_0$call_set$fun_$anonymous$$arg_0$call_edit$fun_saveChatHistory$class_DataStoreManager`(): String = "chat_history"
    /**
     * Both backup functions name the same file, "providers_backup.json", here and at 491.
     */
    fun `String$arg_1$call_$init$$val_backupFile$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = "providers_backup.json"
    fun `String$arg_1$call_$init$$val_backupFile$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`(): String = "providers_backup.json"
    /**
     * "chat_history.json" here and at 493 is a separate value from the "chat_history" key at 488
     * and 489, so changing one does not change the other.
     */
    fun `String$arg_1$call_EQEQ$$this$call_not$cond_1$if$branch$if$fun_$anonymous$$arg_0$call_forEach$else$when$fun_$anonymous$$arg_1$call_withContext$fun_clearCache$class_DataStoreManager`(): String = "chat_history.json"
    fun `String$arg_1$call_EQEQ$else$cond$if$fun_$anonymous$$arg_0$call_forEach$else$when$fun_$anonymous$$arg_1$call_withContext$fun_clearCache$class_DataStoreManager`(): String = "chat_history.json"
    fun `String$branch$when$arg_1$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(): String = ""
    fun `String$branch$when$arg_1$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(): String = ""
    /**
     * "[]" is the text of an empty JSON array, so parsing it gives zero entries instead of
     * failing.
     */
    fun `String$branch$when$fun_$anonymous$$arg_0$call_map$$$this$call_first$val_str$fun_loadChatHistory$class_DataStoreManager`(): String = "[]"
}
