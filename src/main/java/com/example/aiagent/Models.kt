package com.example.aiagent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** One chat turn; role is "user", "assistant" or "system". */
data class Message(val role: String, val content: String)

/** MainActivity's name for a chat turn. */
typealias ChatMessage = Message

enum class ConnectivityStatus { UNKNOWN, SUCCESS, FAILED }

sealed class ConnectivityResult {
    object Success : ConnectivityResult()
    data class Failure(val message: String) : ConnectivityResult()
}

/** A model of a provider; status and error are changed in place by the connectivity test. */
data class ModelConfig(
    val id: String,
    val name: String,
    var connectivityStatus: ConnectivityStatus = ConnectivityStatus.UNKNOWN,
    var errorMessage: String? = null,
)

/** An API provider; loadProviders appends to models, so the list is mutable. */
data class ProviderConfig(
    val id: String,
    val name: String,
    val baseUrl: String,
    val apiKey: String,
    val models: MutableList<ModelConfig> = mutableListOf(),
)

/** Preference keys of DataStoreManager. */
object Keys {
    val CUSTOM_PROVIDERS_JSON = stringPreferencesKey("custom_providers_json")
    val ACTIVE_MODEL_ID = stringPreferencesKey("active_model_id")
    val WORKSPACE_PATH = stringPreferencesKey("workspace_path")
    val SEARCH_ENGINE = stringPreferencesKey("search_engine")
    val SEARCH_ENGINE_URL = stringPreferencesKey("search_engine_url")
    val COMMAND_HISTORY = stringPreferencesKey("command_history")
}

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
