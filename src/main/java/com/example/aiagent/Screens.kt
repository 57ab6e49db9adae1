package com.example.aiagent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import java.io.File

// PLACEHOLDERS, replaced by the real screens.
@Composable
fun ChatScreen(providers: List<ProviderConfig>, activeModelId: String?, onSend: (String) -> Unit, messages: SnapshotStateList<Message>, searchEngineUrl: String) { Text("chat") }

@Composable
fun FileScreen(rootDir: File, messages: SnapshotStateList<Message>) { Text("files") }

@Composable
fun TerminalScreen(dataStoreManager: DataStoreManager) { Text("terminal") }

@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default) { Text(text, modifier, style = style) }
