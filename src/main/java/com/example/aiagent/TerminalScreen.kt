package com.example.aiagent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A simple shell: each command runs through `sh -c` off the main thread, and its echo line, output
 * and non-zero exit code are appended to the output list. Run commands are kept in the saved
 * history, which the chips above the field put back into it.
 */
@Composable
fun TerminalScreen(dataStoreManager: DataStoreManager) {
    val command = remember { mutableStateOf("") }
    val output = remember { mutableStateListOf<String>() }
    val history = remember { mutableStateListOf<String>() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The saved history is read once when the screen opens.
    LaunchedEffect(Unit) {
        history.addAll(dataStoreManager.loadCommandHistory())
    }
    // Keeps the newest output in view.
    LaunchedEffect(output.size) {
        if (output.isNotEmpty()) listState.animateScrollToItem(output.lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        if (history.isNotEmpty()) {
            Text("历史", style = MaterialTheme.typography.labelMedium)
            // Newest first; tapping an entry only fills the field, it does not run it.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(history.reversed()) { entry ->
                    AssistChip(onClick = { command.value = entry }, label = { Text(entry) })
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = command.value,
                onValueChange = { command.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("命令") },
                singleLine = true,
            )
            Button(
                onClick = {
                    val text = command.value
                    // A blank command is neither run nor added to the history.
                    if (text.isNotBlank()) {
                        command.value = ""
                        output.add("$ $text")
                        history.add(text)
                        val saved = history.toList()
                        scope.launch { dataStoreManager.saveCommandHistory(saved) }
                        scope.launch {
                            output.addAll(withContext(Dispatchers.IO) { runShellCommand(text) })
                        }
                    }
                },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text("运行")
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
        ) {
            items(output) { line ->
                Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Runs the command with stderr merged into stdout. Returns the output (left out when empty) and,
 * for a non-zero exit code, an "[退出码 N]" line; a command that cannot start gives one error line.
 */
private fun runShellCommand(command: String): List<String> = try {
    val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
    val text = process.inputStream.bufferedReader().use { it.readText() }.trimEnd()
    val code = process.waitFor()
    listOfNotNull(text.ifEmpty { null }, if (code != 0) "[退出码 $code]" else null)
} catch (e: Exception) {
    listOf("执行失败: ${e.message}")
}
