/*
 * Persists the app's settings in one Preferences DataStore and keeps a JSON file copy of the
 * provider list. Provider configurations and chat messages are stored as JSON strings. Command
 * history is stored as one joined string. The active model id, workspace path, search engine and
 * dark mode flag are stored as plain values. Every load reads one snapshot of the store through
 * first(), so callers get the current value once and do not observe later changes. saveProviders
 * writes the backup file before editing the store, and restoreProviders copies a file's text back
 * into the provider key. clearCache deletes files from the app's cache and files directories but
 * makes no edit to the DataStore itself.
 */
package com.example.aiagent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DataStoreManager(private val context: Context) {
    /**
     * Every save and load in this class reads or edits this single store, so a value written by
     * one method is what the matching load returns.
     */
    private val dataStore: DataStore<Preferences> = context.dataStore

    // Save/load custom providers (JSON)
    suspend fun saveProviders(providers: List<ProviderConfig>) {
        // The backup runs first. If writing the file throws, the exception propagates and the
        // DataStore is left unedited, so the stored list never gets ahead of a failed backup.
        backupProviders(providers)
        val jsonArray = JSONArray()
        providers.forEach { p ->
            val obj = JSONObject()
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), p.id)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), p.name)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), p.baseUrl)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), p.apiKey)
            val modelsArr = JSONArray()
            // Each model's connectivity status is stored by its enum name, and a null errorMessage
            // is replaced through the elvis fallback, so no null value is put into the object.
            p.models.forEach { m ->
                val mObj = JSONObject()
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), m.id)
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), m.name)
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), m.connectivityStatus.name)
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), m.errorMessage ?: `LiveLiterals$MainActivityKt`.`String$branch$when$arg_1$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`())
                modelsArr.put(mObj)
            }
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_4$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_saveProviders$class_DataStoreManager`(), modelsArr)
            jsonArray.put(obj)
        }
        // The edit replaces the whole provider string in one transaction, so passing an empty list
        // stores an empty JSON array rather than removing the key.
        dataStore.edit { it[Keys.CUSTOM_PROVIDERS_JSON] = jsonArray.toString() }
    }

    suspend fun loadProviders(): List<ProviderConfig> {
        // When nothing has been saved, "[]" stands in, so the loop below runs zero times and an
        // empty list is returned.
        val json = dataStore.data.map { it[Keys.CUSTOM_PROVIDERS_JSON] ?: "[]" }.first()
        val arr = JSONArray(json)
        val result = mutableListOf<ProviderConfig>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // getString throws JSONException when a field is missing. There is no catch in this
            // method, so one incomplete entry makes the whole load fail instead of skipping that
            // provider.
            val p = ProviderConfig(
                id = obj.getString("id"),
                name = obj.getString("name"),
                baseUrl = obj.getString("baseUrl"),
                apiKey = obj.getString("apiKey")
            )
            // getJSONArray also throws when the key is absent, so each stored provider object must
            // carry a models array, even an empty one.
            val modelsArr = obj.getJSONArray(`LiveLiterals$MainActivityKt`.`String$arg_0$call_getJSONArray$val_modelsArray$body$loop$fun_loadProviders$class_DataStoreManager`())
            for (j in 0 until modelsArr.length()) {
                val mObj = modelsArr.getJSONObject(j)
                // A missing status field (JSONException) and an unknown enum name
                // (IllegalArgumentException) are both caught, so such a model loads as UNKNOWN
                // instead of failing the load.
                val status = try { ConnectivityStatus.valueOf(mObj.getString("status")) } catch (e: Exception) { ConnectivityStatus.UNKNOWN }
                // Models are appended to the mutable models list of the provider that was just
                // built, in stored array order.
                p.models.add(ModelConfig(
                    id = mObj.getString("id"),
                    name = mObj.getString("name"),
                    connectivityStatus = status,
                    errorMessage = mObj.optString(`LiveLiterals$MainActivityKt`.`String$arg_0$call_optString$arg_3$call_$init$$arg_0$call_add$body$loop$body$loop$fun_loadProviders$class_DataStoreManager`(), null)
                ))
            }
            result.add(p)
        }
        return result
    }

    // Writes a copy of the providers to a file in the app's files directory
    private suspend fun backupProviders(providers: List<ProviderConfig>) = withContext(Dispatchers.IO) {
        // The file lives in the app-private files directory. It is built on the IO dispatcher, so
        // callers may invoke saveProviders from the main thread.
        val file = File(context.filesDir, `LiveLiterals$MainActivityKt`.`String$arg_1$call_$init$$val_backupFile$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`())
        val arr = JSONArray()
        providers.forEach { p ->
            val obj = JSONObject()
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), p.id)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), p.name)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), p.baseUrl)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), p.apiKey)
            val modelsArr = JSONArray()
            p.models.forEach { m ->
                val mObj = JSONObject()
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), m.id)
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), m.name)
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), m.connectivityStatus.name)
                mObj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), m.errorMessage ?: `LiveLiterals$MainActivityKt`.`String$branch$when$arg_1$call_put_3$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`())
                modelsArr.put(mObj)
            }
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_4$fun_$anonymous$$arg_0$call_apply$val_obj$fun_$anonymous$$arg_0$call_forEach$fun_$anonymous$$arg_1$call_withContext$fun_backupProviders$class_DataStoreManager`(), modelsArr)
            arr.put(obj)
        }
        // writeText overwrites the file completely, so the backup only ever holds the list from
        // the most recent save.
        file.writeText(arr.toString())
    }

    suspend fun restoreProviders(): Boolean = withContext(Dispatchers.IO) {
        // The file name comes from this method's own accessor, and the file is read on the IO
        // dispatcher.
        val file = File(context.filesDir, `LiveLiterals$MainActivityKt`.`String$arg_1$call_$init$$val_backupFile$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`())
        // When there is no file, the method returns at once without touching the store.
        if (!file.exists()) return@withContext `LiveLiterals$MainActivityKt`.`Boolean$branch$if$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`()
        return@withContext try {
            val json = file.readText()
            // The text is copied into the provider key unparsed. A file that is not a valid JSON
            // array is stored anyway, and the next loadProviders call then throws when it parses
            // it.
            dataStore.edit { it[Keys.CUSTOM_PROVIDERS_JSON] = json }
            `LiveLiterals$MainActivityKt`.`Boolean$try$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`()
        } catch (e: Exception) {
            // A failure to read the file or to edit the store is reported through the returned
            // Boolean instead of being thrown.
            `LiveLiterals$MainActivityKt`.`Boolean$catch$fun_$anonymous$$arg_1$call_withContext$fun_restoreProviders$class_DataStoreManager`()
        }
    }

    suspend fun saveActiveModelId(modelId: String) {
        dataStore.edit { it[Keys.ACTIVE_MODEL_ID] = modelId }
    }

    /**
     * Returns null when no model id has ever been saved.
     */
    suspend fun loadActiveModelId(): String? = dataStore.data.map { it[Keys.ACTIVE_MODEL_ID] }.first()

    suspend fun saveWorkspacePath(path: String) {
        dataStore.edit { it[Keys.WORKSPACE_PATH] = path }
    }

    suspend fun loadWorkspacePath(): String? = dataStore.data.map { it[Keys.WORKSPACE_PATH] }.first()

    // Save/load selected search engine
    suspend fun saveSearchEngine(name: String, baseUrl: String) {
        // The name and URL are written in one edit, so a reader never sees one of them updated
        // without the other.
        dataStore.edit {
            it[Keys.SEARCH_ENGINE] = name
            it[Keys.SEARCH_ENGINE_URL] = baseUrl
        }
    }

    /**
     * A missing name or URL each becomes "", so callers must treat an empty string as the not-set
     * case.
     */
    suspend fun loadSearchEngine(): Pair<String, String> = dataStore.data.map {
        (it[Keys.SEARCH_ENGINE] ?: "") to (it[Keys.SEARCH_ENGINE_URL] ?: "")
    }.first()

    // Save/load theme (dark/light)
    suspend fun saveDarkMode(enabled: Boolean) {
        // The key is rebuilt from its name on every call. Preference keys with the same name
        // address the same entry.
        dataStore.edit { it[booleanPreferencesKey(`LiveLiterals$MainActivityKt`.`String$arg_0$call_booleanPreferencesKey$arg_0$call_set$fun_$anonymous$$arg_0$call_edit$fun_saveDarkMode$class_DataStoreManager`())] = enabled }
    }

    suspend fun loadDarkMode(): Boolean = dataStore.data.map {
        // When the flag was never saved, the elvis fallback supplies the default, so this never
        // returns null.
        it[booleanPreferencesKey(`LiveLiterals$MainActivityKt`.`String$arg_0$call_booleanPreferencesKey$arg_0$call_get$val_tmp0_elvis_lhs$fun_$anonymous$$arg_0$call_map$$$this$call_first$fun_loadDarkMode$class_DataStoreManager`())]
            ?: `LiveLiterals$MainActivityKt`.`Boolean$branch$when$fun_$anonymous$$arg_0$call_map$$$this$call_first$fun_loadDarkMode$class_DataStoreManager`()
    }.first()

    // Command history
    suspend fun saveCommandHistory(history: List<String>) {
        // The size threshold and the number of entries kept come from two separate accessors. Only
        // the newest entries survive trimming, because takeLast keeps the tail of the list.
        val limited = if (history.size > `LiveLiterals$MainActivityKt`.`Int$arg_1$call_greater$cond$if$val_trimmed$fun_saveCommandHistory$class_DataStoreManager`())
            history.takeLast(`LiveLiterals$MainActivityKt`.`Int$arg_0$call_takeLast$branch$if$val_trimmed$fun_saveCommandHistory$class_DataStoreManager`()) else history
        // Entries are joined with the same separator accessor that loadCommandHistory splits on.
        // An entry that itself contains the separator comes back as several entries.
        dataStore.edit { it[Keys.COMMAND_HISTORY] = limited.joinToString(`LiveLiterals$MainActivityKt`.`String$0$vararg$arg_0$call_split$else$if$fun_loadCommandHistory$class_DataStoreManager`()) }
    }

    suspend fun loadCommandHistory(): List<String> {
        val raw = dataStore.data.map { it[Keys.COMMAND_HISTORY] ?: "" }.first()
        // A blank stored string yields an empty list. For example, saving [""] joins to "" (a
        // single element gets no separator), which loads as no entries at all.
        return if (raw.isBlank()) emptyList()
        else raw.split(`LiveLiterals$MainActivityKt`.`String$0$vararg$arg_0$call_split$else$if$fun_loadCommandHistory$class_DataStoreManager`())
    }

    // Chat history (list of messages)
    suspend fun saveChatHistory(messages: List<Message>) {
        val arr = JSONArray()
        // Only the newest messages, up to the count from the accessor, are serialized. Each object
        // holds just a role and a content field.
        messages.takeLast(`LiveLiterals$MainActivityKt`.`Int$arg_0$call_takeLast$$$this$call_forEach$fun_saveChatHistory$class_DataStoreManager`()).forEach { m ->
            val obj = JSONObject()
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_saveChatHistory$class_DataStoreManager`(), m.role)
            obj.put(`LiveLiterals$MainActivityKt`.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$fun_saveChatHistory$class_DataStoreManager`(), m.content)
            arr.put(obj)
        }
        // The whole array is written as one string in a single edit, replacing the previous
        // history.
        dataStore.edit { it[stringPreferencesKey(`LiveLiterals$MainActivityKt`.`String$arg_0$call_stringPreferencesKey$arg_0$call_set$fun_$anonymous$$arg_0$call_edit$fun_saveChatHistory$class_DataStoreManager`())] = arr.toString() }
    }

    suspend fun loadChatHistory(): List<Message> {
        val raw = dataStore.data.map {
            it[stringPreferencesKey(`LiveLiterals$MainActivityKt`.`String$arg_0$call_stringPreferencesKey$arg_0$call_get$val_tmp0_elvis_lhs$fun_$anonymous$$arg_0$call_map$$$this$call_first$val_str$fun_loadChatHistory$class_DataStoreManager`())]
                ?: `LiveLiterals$MainActivityKt`.`String$branch$when$fun_$anonymous$$arg_0$call_map$$$this$call_first$val_str$fun_loadChatHistory$class_DataStoreManager`()
        }.first()
        // Any parse failure, including a malformed string or a missing role or content field, is
        // caught and returns an empty list, so corrupt history never throws.
        return try {
            val arr = JSONArray(raw)
            (`LiveLiterals$MainActivityKt`.`Int$$$this$call_until$$$this$call_map$try$fun_loadChatHistory$class_DataStoreManager`() until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                // Messages are rebuilt in stored order, oldest first, because saving kept the
                // list's order.
                Message(
                    role = obj.getString("role"),
                    content = obj.getString("content")
                )
            }
        } catch (e: Exception) { emptyList() }
    }

    // Cache management
    suspend fun clearCache(keepChatHistory: Boolean = `LiveLiterals$MainActivityKt`.`Boolean$param_keepChatHistory$fun_clearCache$class_DataStoreManager`()) = withContext(Dispatchers.IO) {
        // Clear cache directory
        context.cacheDir.deleteRecursively()
        // Clear temporary files
        context.filesDir.listFiles()?.forEach {
            // A file is a candidate for deletion when its name starts with "temp_", ends with
            // ".dex", or equals the name from the first accessor. listFiles returns null if the
            // directory cannot be listed, and the safe call then skips the loop.
            if (it.name.startsWith("temp_") || it.name.endsWith(".dex") || it.name == `LiveLiterals$MainActivityKt`.`String$arg_1$call_EQEQ$else$cond$if$fun_$anonymous$$arg_0$call_forEach$else$when$fun_$anonymous$$arg_1$call_withContext$fun_clearCache$class_DataStoreManager`()) {
                // When keepChatHistory is true, a candidate whose name equals the second
                // accessor's value is spared. Delete results are ignored, so a file that cannot be
                // removed is left silently.
                if (!keepChatHistory) it.delete()
                else if (it.name != `LiveLiterals$MainActivityKt`.`String$arg_1$call_EQEQ$$this$call_not$cond_1$if$branch$if$fun_$anonymous$$arg_0$call_forEach$else$when$fun_$anonymous$$arg_1$call_withContext$fun_clearCache$class_DataStoreManager`()) it.delete()
            }
        }
    }
}
