/*
 * Builds the chat tab as one composable that keeps the picker, search toggle, input text and
 * dialog flags as remembered local state and shows the messages from the shared list. Providers
 * are flattened into provider and model pairs so the active model can be looked up by id. Sending
 * appends the user message at once, clears the input, sets isLoading and hands the exchange to
 * sendChatMessage on an IO coroutine, passing along searchMode and isLoading. The send button is
 * disabled while isLoading is true.
 */
package com.example.aiagent

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The chat tab: model picker, web search toggle and manage button on top, the messages in the
 * middle and the input row at the bottom. onActiveModelChange receives the id of the model picked
 * in the menu.
 */
@Composable
fun ChatScreen(providers: List<ProviderConfig>, activeModelId: String?, onActiveModelChange: (String) -> Unit, messages: SnapshotStateList<Message>, searchEngineUrl: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val modelExpanded = remember { mutableStateOf(false) }
    val modelSearchText = remember { mutableStateOf("") }
    val searchMode = remember { mutableStateOf(false) }
    val showManageDialog = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Pairs every model with its provider, in provider order: providers A with m1 and m2 and B
    // with m3 give (A, m1), (A, m2), (B, m3).
    val pairs = providers.flatMap { p -> p.models.map { p to it } }
    // Takes the first matching pair, so if two providers list the same model id, the earlier
    // provider wins. It is null when activeModelId is null or no longer matches any model, which
    // shows the placeholder label and blocks sending.
    val active = pairs.firstOrNull { (_, model) -> model.id == activeModelId }

    // Follows the newest message, also while a streamed reply grows.
    val lastLength = messages.lastOrNull()?.content?.length ?: 0
    // A change in either key cancels a scroll still running and starts a new one, so only the
    // latest position counts.
    LaunchedEffect(messages.size, lastLength) {
        // Without this guard an empty list, for example right after clearing all messages, would
        // ask for index -1.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ExposedDropdownMenuBox(
                expanded = modelExpanded.value,
                onExpandedChange = { modelExpanded.value = it },
                modifier = Modifier.weight(1f),
            ) {
                // The field is read-only, and PrimaryNotEditable makes a tap open the menu instead
                // of a keyboard.
                OutlinedTextField(
                    value = active?.let { (provider, model) -> "${provider.name} / ${model.name}" } ?: "选择模型",
                    onValueChange = {},
                    readOnly = true,
                    singleLine = true,
                    trailingIcon = { ModelDropdownTrailingIcon(modelExpanded)() },
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                )
                // Dismissal goes through ModelDropdownOpenAction, which gets both the expanded
                // flag and the filter text.
                ExposedDropdownMenu(
                    expanded = modelExpanded.value,
                    onDismissRequest = ModelDropdownOpenAction(modelExpanded, modelSearchText),
                ) {
                    // ModelDropdownContent returns a content function, which is called here with
                    // this menu's scope as its receiver.
                    ModelDropdownContent(modelSearchText, providers, onActiveModelChange, modelExpanded)(this)
                }
            }
            // The toggle only flips local state that is read when a message is sent. Because it is
            // remembered here, it starts off again whenever the screen re-enters composition.
            FilterChip(
                selected = searchMode.value,
                onClick = { searchMode.value = !searchMode.value },
                label = { Text("联网搜索") },
                modifier = Modifier.padding(start = 4.dp),
            )
            // This only raises the flag; the dialog itself is composed at the end of this
            // function.
            TextButton(onClick = { showManageDialog.value = true }) { Text("管理") }
        }

        // weight(1f) gives the list all the height left between the two rows.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Items are addressed by index with no key, so each row reads the current entry of the
            // live list.
            items(messages.size) { index -> with(ChatItemContent(messages)) { invoke(index) } }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // maxLines limits the visible height to four lines, not the length of the text.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = { Text("输入消息") },
                maxLines = 4,
                modifier = Modifier.weight(1f),
            )
            // The blank check runs before the model check, so an empty send never shows the toast.
            Button(
                onClick = {
                    val text = input.value
                    if (text.isBlank()) return@Button
                    if (active == null) {
                        // The input is cleared only after this check, so the typed text is still
                        // there after the toast.
                        Toast.makeText(context, "请先在设置中选择模型", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    val (provider, model) = active
                    messages.add(Message("user", text))
                    input.value = ""
                    isLoading.value = true
                    // chatStream blocks in execute() without switching dispatcher, so the whole
                    // exchange runs on IO; the state it writes is snapshot state.
                    scope.launch(Dispatchers.IO) {
                        // Provider and model were captured when the button was clicked, so picking
                        // another model during a reply does not change this exchange.
                        sendChatMessage(text, searchEngineUrl, messages, provider, model, searchMode, isLoading)
                    }
                },
                enabled = !isLoading.value,
                modifier = Modifier.padding(start = 8.dp),
            ) {
                // While loading, the spinner replaces the label inside the disabled button.
                if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("发送")
            }
        }
    }

    // This is shown above the whole screen while the flag is true. Dismissing it outside the
    // buttons also clears the flag.
    if (showManageDialog.value) {
        AlertDialog(
            onDismissRequest = { showManageDialog.value = false },
            title = { Text("管理消息") },
            text = {
                Column {
                    // Both handlers get the dialog flag as well as the list and context, so they
                    // can close the dialog themselves.
                    Button(onClick = DeleteOldMessages(messages, context, showManageDialog)) { Text("删除最早的 10 条消息") }
                    Button(onClick = ClearAllMessages(messages, context, showManageDialog)) { Text("清空所有消息") }
                }
            },
            confirmButton = { TextButton(onClick = CloseManageDialog(showManageDialog)) { Text("关闭") } },
        )
    }
}
