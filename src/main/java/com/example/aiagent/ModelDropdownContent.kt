/*
 * Draws the body of a model-picker dropdown: a single-line search field bound to modelSearchText,
 * then one menu item for each provider/model pair matching the current text. Typing writes
 * straight back to the shared state, which triggers recomposition and refilters the list. Choosing
 * an item reports the model id, closes the menu through modelExpanded and clears the search.
 */
package com.example.aiagent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** 下拉菜单内容：搜索框 + 供应商/模型列表（支持搜索过滤） */
class ModelDropdownContent(
    private val modelSearchText: MutableState<String>,
    private val providers: List<ProviderConfig>,
    private val onActiveModelChange: (String) -> Unit,
    private val modelExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // This is read once per composition, so the text field and the filter below use the same
        // value.
        val filterText = modelSearchText.value

        OutlinedTextField(
            value = filterText,
            onValueChange = remember(modelSearchText) { { modelSearchText.value = it } },
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 8.dp,
                vertical = 4.dp
            ),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text(stringResource(R.string.search_model)) },
            singleLine = true
        )

        // Builds one (provider, model) pair per model, so a provider with no models adds no rows.
        // For example, provider A with 2 models and B with 0 gives 2 rows. An empty filter keeps
        // every pair. Provider names, model names and ids all match ignoring case.
        val filtered = providers.flatMap { p -> p.models.map { m -> p to m } }.filter { (p, m) ->
            filterText.isEmpty() || p.name.contains(filterText, ignoreCase = true) ||
                m.name.contains(filterText, ignoreCase = true) || m.id.contains(filterText, ignoreCase = true)
        }

        if (filtered.isEmpty()) {
            // When nothing matches, one item with empty text and a click that does nothing is
            // shown.
            DropdownMenuItem({ }, {})
        } else {
            filtered.forEach { (provider, model) ->
                DropdownMenuItem(
                    text = { Text("${provider.name} / ${model.name}") },
                    onClick = {
                        onActiveModelChange(model.id)
                        modelExpanded.value = false
                        modelSearchText.value = ""
                    }
                )
            }
        }
    }
}
