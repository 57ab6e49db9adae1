/*
 * Renders every setting from its parameters and keeps no saved state itself; each edit leaves
 * through a callback. Provider, model, workspace and search-engine fields hold draft text in
 * remembered state keyed by id or by the incoming value, and push it up only when a save button is
 * pressed. changeProvider builds a new list by replacing the provider with a matching id through
 * copy, and onUpdateModel and onDeleteModel go through it as well. The model fetch is launched in
 * a composition-scoped coroutine, and the model test gets the row's scope, so results arriving
 * later go through the same callbacks. newModelId keeps new model ids distinct across providers,
 * because the active model is picked by id.
 */
package com.example.aiagent

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The settings tab: providers and their models, the active model, the workspace, the provider
 * backup, the search engine and the theme. Every change goes out through the callbacks, which
 * update the caller's state and save it.
 */
@Composable
fun SettingsScreen(
    providers: List<ProviderConfig>,
    onProvidersChange: (List<ProviderConfig>) -> Unit,
    activeModelId: String?,
    onActiveModelChange: (String) -> Unit,
    workspacePath: String,
    onWorkspacePathChange: (String) -> Unit,
    onPickWorkspace: () -> Unit,
    onRestoreProviders: () -> Unit,
    searchEngineName: String,
    searchEngineUrl: String,
    onSearchEngineChange: (String, String) -> Unit,
    onBack: () -> Unit,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
) {
    // Read here because the toast in the fetch coroutine runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // Toasts and state changes after a request must run on the main thread, whatever dispatcher
    // the composition uses.
    val scope = rememberCoroutineScope()
    // Model tests and model fetches finish later; they must edit the list as it is then, not as
    // it was when they started.
    val currentProviders by rememberUpdatedState(providers)

    /** Replaces the provider with the same id by the result of change and hands the list on. */
    fun changeProvider(providerId: String, change: (ProviderConfig) -> ProviderConfig) {
        // Keeps order and replaces every match: for [A, B], changing B's name to "X" gives [A,
        // B'], and an unknown id gives a new list with the same content.
        onProvidersChange(currentProviders.map { if (it.id == providerId) change(it) else it })
    }

    // verticalScroll comes before padding, so the padding is inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }

        Text("供应商", style = MaterialTheme.typography.titleMedium)
        // key keeps each card's remembered drafts with its own provider when an earlier provider
        // is deleted; with positional identity the typed fields would move to the next provider.
        providers.forEach { provider ->
            key(provider.id) {
                ProviderCard(
                    provider = provider,
                    onSave = { name, baseUrl, apiKey ->
                        changeProvider(provider.id) { it.copy(name = name, baseUrl = baseUrl, apiKey = apiKey) }
                    },
                    onDelete = { onProvidersChange(currentProviders.filter { it.id != provider.id }) },
                    onAddModel = { name ->
                        val model = ModelConfig(id = newModelId(currentProviders, name), name = name)
                        changeProvider(provider.id) { it.copy(models = (it.models + model).toMutableList()) }
                    },
                    onFetchModels = {
                        scope.launch {
                            // Uses the provider as last composed, so the saved baseUrl and apiKey
                            // are used, not unsaved text in the card's fields.
                            val ids = AiService.fetchModels(provider.baseUrl, provider.apiKey)
                            // An empty list, however it arises, only shows the toast and leaves
                            // the models as they are.
                            if (ids.isEmpty()) {
                                Toast.makeText(context, "未获取到模型", Toast.LENGTH_SHORT).show()
                                return@launch
                            }
                            changeProvider(provider.id) { p ->
                                // Ids the provider already has a model for are skipped.
                                val added = ids.filter { id -> p.models.none { it.name == id } }.distinct()
                                    .map { ModelConfig(id = newModelId(currentProviders, it), name = it) }
                                // New models go after the existing ones in fetch order. Example:
                                // models [gpt-4] and fetched [gpt-4, gpt-4o, gpt-4o] add one
                                // gpt-4o, whose id is "gpt-4o" unless some model already has that
                                // id.
                                p.copy(models = (p.models + added).toMutableList())
                            }
                        }
                    },
                    onUpdateModel = { model ->
                        changeProvider(provider.id) { p ->
                            p.copy(models = p.models.map { if (it.id == model.id) model else it }.toMutableList())
                        }
                    },
                    onDeleteModel = { model ->
                        changeProvider(provider.id) { p ->
                            p.copy(models = p.models.filter { it.id != model.id }.toMutableList())
                        }
                    },
                )
            }
        }
        // A random UUID id keeps the new provider apart from every loaded one; it starts with no
        // models.
        AddProviderForm(onAdd = { name, baseUrl, apiKey ->
            onProvidersChange(currentProviders + ProviderConfig(UUID.randomUUID().toString(), name, baseUrl, apiKey))
        })
        TextButton(onClick = onRestoreProviders) { Text("从备份恢复供应商") }

        HorizontalDivider()
        Text("当前模型", style = MaterialTheme.typography.titleMedium)
        // One flat radio list over all providers; any model whose id equals activeModelId shows as
        // selected.
        providers.forEach { provider ->
            provider.models.forEach { model ->
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(
                        selected = model.id == activeModelId,
                        onClick = { onActiveModelChange(model.id) },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so only the row's selectable handles the tap, and the whole
                    // row is the target.
                    RadioButton(selected = model.id == activeModelId, onClick = null)
                    Text("${provider.name} / ${model.name}")
                }
            }
        }

        HorizontalDivider()
        Text("工作区", style = MaterialTheme.typography.titleMedium)
        // Keyed by the incoming path: a new saved or picked path replaces the draft, and text
        // typed but not saved is then lost.
        val path = remember(workspacePath) { mutableStateOf(workspacePath) }
        OutlinedTextField(
            value = path.value,
            onValueChange = { path.value = it },
            label = { Text("工作区路径") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row {
            // Only this button hands the draft up.
            Button(onClick = { onWorkspacePathChange(path.value) }) { Text("保存工作区") }
            Spacer(Modifier.width(8.dp))
            Button(onClick = onPickWorkspace) { Text("选择文件夹") }
        }

        HorizontalDivider()
        Text("搜索引擎", style = MaterialTheme.typography.titleMedium)
        val engineName = remember(searchEngineName) { mutableStateOf(searchEngineName) }
        val engineUrl = remember(searchEngineUrl) { mutableStateOf(searchEngineUrl) }
        OutlinedTextField(
            value = engineName.value,
            onValueChange = { engineName.value = it },
            label = { Text("搜索引擎名称") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = engineUrl.value,
            onValueChange = { engineUrl.value = it },
            label = { Text("搜索地址") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onSearchEngineChange(engineName.value, engineUrl.value) }) { Text("保存搜索引擎") }

        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("深色模式", modifier = Modifier.weight(1f))
            // No draft here: the switch shows the new value only once the caller passes it back as
            // isDarkMode.
            Switch(checked = isDarkMode, onCheckedChange = onDarkModeChange)
        }
    }
}

/**
 * A new model's id: its name, unless some model of any provider already has that id, since the
 * active model is chosen by id.
 */
private fun newModelId(providers: List<ProviderConfig>, name: String): String =
    if (providers.any { p -> p.models.any { it.id == name } }) UUID.randomUUID().toString() else name

/** One provider: its editable fields, its actions and its models. */
@Composable
private fun ProviderCard(
    provider: ProviderConfig,
    onSave: (String, String, String) -> Unit,
    onDelete: () -> Unit,
    onAddModel: (String) -> Unit,
    onFetchModels: () -> Unit,
    onUpdateModel: (ModelConfig) -> Unit,
    onDeleteModel: (ModelConfig) -> Unit,
) {
    // Keyed by id, not by the provider's values, so fetched or updated models do not reset typed
    // text; fields also stay as typed when the same id arrives with other values.
    val name = remember(provider.id) { mutableStateOf(provider.name) }
    val baseUrl = remember(provider.id) { mutableStateOf(provider.baseUrl) }
    val apiKey = remember(provider.id) { mutableStateOf(provider.apiKey) }
    val newModel = remember(provider.id) { mutableStateOf("") }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(8.dp)) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") })
            OutlinedTextField(baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("接口地址") })
            OutlinedTextField(apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(), label = { Text("API 密钥") })
            Row {
                // Sends the three fields as typed, with no blank check.
                TextButton(onClick = { onSave(name.value, baseUrl.value, apiKey.value) }) { Text("保存供应商") }
                // Deletes at once, with no confirmation.
                TextButton(onClick = onDelete) { Text("删除供应商") }
                TextButton(onClick = onFetchModels) { Text("获取模型列表") }
            }
            provider.models.forEach { model ->
                key(model.id) {
                    ModelConfigItem(
                        provider = provider,
                        model = model,
                        onUpdate = onUpdateModel,
                        onDelete = { onDeleteModel(model) },
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newModel.value,
                    onValueChange = { newModel.value = it },
                    label = { Text("模型名称") },
                    modifier = Modifier.weight(1f),
                )
                // A blank field does nothing and keeps its text; "  gpt-4o " is added as "gpt-4o"
                // and the field clears.
                TextButton(
                    onClick = {
                        if (newModel.value.isNotBlank()) {
                            onAddModel(newModel.value.trim())
                            newModel.value = ""
                        }
                    },
                ) { Text("添加模型") }
            }
        }
    }
}

/**
 * One model row. The name typed here is the one tested and the one saved: both the test result
 * and the row's save button pass the model on under the typed name.
 */
@Composable
private fun ModelConfigItem(
    provider: ProviderConfig,
    model: ModelConfig,
    onUpdate: (ModelConfig) -> Unit,
    onDelete: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed by model.id, so a saved rename keeps the draft.
    val modelName = remember(model.id) { mutableStateOf(model.name) }
    val isTesting = remember { mutableStateOf(false) }
    // onUpdateModel matches by id, so a rename keeps the id: a model with id "gpt-4" renamed to
    // "gpt-4o" keeps id "gpt-4" and stays the active one.
    val save: (ModelConfig) -> Unit = { onUpdate(it.copy(name = modelName.value)) }
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = modelName.value,
                onValueChange = ModelConfigItemNameChange(modelName),
                label = { Text("模型") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = ModelConfigItemTestClick(scope, isTesting, provider, model, context, save, modelName),
                enabled = !isTesting.value,
            ) {
                if (isTesting.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("测试")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label follows the model passed in, so it changes when a recomposition brings a
            // model with another status.
            Text(
                text = when (model.connectivityStatus) {
                    ConnectivityStatus.UNKNOWN -> "未测试"
                    ConnectivityStatus.SUCCESS -> "可用"
                    ConnectivityStatus.FAILED -> "不可用"
                },
                modifier = Modifier.weight(1f),
            )
            // Saves the typed name with the status and error the model has now.
            TextButton(onClick = { save(model) }) { Text("保存") }
            TextButton(onClick = onDelete) { Text("删除") }
        }
        ModelConfigItemErrorText(model)()
    }
}

/** A form for a new provider; its fields clear after adding. */
@Composable
private fun AddProviderForm(onAdd: (String, String, String) -> Unit) {
    val name = remember { mutableStateOf("") }
    val baseUrl = remember { mutableStateOf("") }
    val apiKey = remember { mutableStateOf("") }
    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("新供应商名称") })
    OutlinedTextField(baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("新供应商接口地址") })
    OutlinedTextField(apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(), label = { Text("新供应商 API 密钥") })
    // Name and base URL must be non-blank while the API key may be empty; the fields clear only
    // after a successful add, so a refused attempt keeps the text.
    Button(
        onClick = {
            if (name.value.isNotBlank() && baseUrl.value.isNotBlank()) {
                onAdd(name.value.trim(), baseUrl.value.trim(), apiKey.value.trim())
                name.value = ""
                baseUrl.value = ""
                apiKey.value = ""
            }
        },
    ) { Text("添加供应商") }
}
