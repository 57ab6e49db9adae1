package com.example.aiagent

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

/** How many characters of a file's text the analysis carries into the chat. */
private const val ANALYSIS_TEXT_LIMIT = 2000

/**
 * The files tab: browses the workspace below rootDir, shows and edits text files, and adds a short
 * analysis of a file to the chat messages.
 */
@Composable
fun FileScreen(rootDir: File, messages: SnapshotStateList<Message>) {
    val context = LocalContext.current
    // A new root (another workspace) starts browsing at that root again.
    val currentDir = remember(rootDir) { mutableStateOf(rootDir) }
    val fileContent = remember { mutableStateOf("") }
    val editText = remember { mutableStateOf("") }
    val editingFile = remember { mutableStateOf<File?>(null) }
    val showContentDialog = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val analysisResult = remember { mutableStateOf<String?>(null) }
    val showAnalysisDialog = remember { mutableStateOf(false) }

    val dir = currentDir.value
    // Read again on each visit of a folder: folders first, then files, each by name.
    val entries = remember(dir) {
        dir.listFiles().orEmpty().sortedWith(compareBy<File>({ !it.isDirectory }, { it.name }))
    }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Text(dir.absolutePath, style = MaterialTheme.typography.titleSmall)
        // The root has no way up, so browsing never leaves the workspace.
        if (dir != rootDir) {
            TextButton(onClick = NavigateToParentDir(dir.parentFile, currentDir)) { Text("⬆ 上一级") }
        }
        HorizontalDivider()
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(entries, key = { it.name }) { file ->
                FileRow(
                    file = file,
                    onOpen = {
                        if (file.isDirectory) {
                            currentDir.value = file
                        } else {
                            // Workspace files are small text files, so they are read right away.
                            fileContent.value = file.readText()
                            editingFile.value = file
                            showContentDialog.value = true
                        }
                    },
                    onAnalyze = {
                        analysisResult.value = analyzeFile(file)
                        showAnalysisDialog.value = true
                    },
                )
            }
        }
    }

    if (showContentDialog.value) {
        AlertDialog(
            onDismissRequest = FileScreenContentDialogClose(showContentDialog),
            title = { Text(editingFile.value?.name.orEmpty()) },
            text = { Text(fileContent.value, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = {
                // The edit action only loads the text; opening the editor is done here.
                TextButton(onClick = {
                    FileScreenContentDialogEdit(showContentDialog, fileContent, editText)()
                    showEditDialog.value = true
                }) { Text("编辑") }
            },
            dismissButton = {
                TextButton(onClick = FileScreenContentDialogClose(showContentDialog)) { Text("关闭") }
            },
        )
    }

    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = FileScreenEditDialogClose(showEditDialog),
            title = { Text("编辑 " + editingFile.value?.name.orEmpty()) },
            text = {
                OutlinedTextField(
                    value = editText.value,
                    onValueChange = FileScreenEditTextChange(editText),
                    modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                )
            },
            confirmButton = {
                TextButton(onClick = FileScreenEditSave(editingFile, context, editText, showEditDialog)) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = FileScreenEditDialogClose(showEditDialog)) { Text("取消") }
            },
        )
    }

    if (showAnalysisDialog.value) {
        AnalysisDialog(analysisResult, showAnalysisDialog, FileScreenAnalysisConfirm(messages, context, analysisResult, showAnalysisDialog))
    }
}

/** One entry: a tap opens it; files also offer an analysis. */
@Composable
private fun FileRow(file: File, onOpen: () -> Unit, onAnalyze: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (file.isDirectory) "📁" else "📄", modifier = Modifier.padding(end = 8.dp))
        Text(file.name, modifier = Modifier.weight(1f))
        if (file.isFile) {
            TextButton(onClick = onAnalyze) { Text("分析") }
        }
    }
}

/** Shows the analysis; confirming adds it to the chat. */
@Composable
private fun AnalysisDialog(
    analysisResult: MutableState<String?>,
    showAnalysisDialog: MutableState<Boolean>,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { showAnalysisDialog.value = false },
        title = { Text("文件分析") },
        text = { Text(analysisResult.value.orEmpty(), modifier = Modifier.verticalScroll(rememberScrollState())) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("添加到聊天") } },
        dismissButton = { TextButton(onClick = { showAnalysisDialog.value = false }) { Text("取消") } },
    )
}

/** A short local analysis: name, size, line count and the start of the text. */
private fun analyzeFile(file: File): String {
    val text = file.readText()
    // Lines as a reader counts them: no line for an empty file, none after a final line break.
    val lineCount = text.reader().readLines().size
    return "文件名：${file.name}\n大小：${file.length()} 字节\n行数：$lineCount\n内容：\n" + text.take(ANALYSIS_TEXT_LIMIT)
}
