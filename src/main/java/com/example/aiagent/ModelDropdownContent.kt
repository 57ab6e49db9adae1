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
        // Read once per composition. Typing writes modelSearchText, which recomposes this block
        // and reruns the filter below.
        val filterText = modelSearchText.value

        OutlinedTextField(
            value = filterText,
            onValueChange = remember(modelSearchText) { { it -> modelSearchText.value = it } },
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = `LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_0$call_padding$val_tmp1_modifier$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`().dp,
                vertical = `LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_1$call_padding$val_tmp1_modifier$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`().dp
            ),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text(stringResource(R.string.search_model)) },
            singleLine = `LiveLiterals$MainActivityKt`.`Boolean$arg_17$call_OutlinedTextField$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
        )

        // Builds one (provider, model) pair per model, so a provider with no models adds no rows.
        // For example, provider A with 2 models and B with 0 gives 2 rows. An empty filter keeps
        // every pair. Provider and model names match ignoring case, while the id match takes its
        // case flag from a shared literal.
        val filtered = providers.flatMap { p -> p.models.map { m -> p to m } }.filter { (p, m) ->
            filterText.isEmpty() || p.name.contains(filterText, ignoreCase = true) ||
                m.name.contains(filterText, ignoreCase = true) || m.id.contains(filterText, `LiveLiterals$MainActivityKt`.`Boolean$arg_1$call_contains$else$fun_$anonymous$$arg_0$call_filter$val_filtered$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`())
        }

        if (filtered.isEmpty()) {
            // With no match, one item with empty text and a no-op click is still shown, so the
            // menu never renders with zero items.
            DropdownMenuItem({ }, {})
        } else {
            filtered.forEach { (provider, model) ->
                DropdownMenuItem(
                    text = { Text("${provider.name}${`LiveLiterals$MainActivityKt`.`String$1$str$arg_0$call_Text$fun_$anonymous$$arg_0$call_DropdownMenuItem$fun_$anonymous$$arg_0$call_forEach$else$if$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()}${model.name}") },
                    onClick = {
                        onActiveModelChange(model.id)
                        modelExpanded.value = `LiveLiterals$MainActivityKt`.`Boolean$arg_0$call_$set_modelExpanded$$fun_$anonymous$$arg_1$call_DropdownMenuItem$fun_$anonymous$$arg_0$call_forEach$else$if$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
                        modelSearchText.value = `LiveLiterals$MainActivityKt`.`String$arg_0$call_$set_modelSearchText$$fun_$anonymous$$arg_1$call_DropdownMenuItem$fun_$anonymous$$arg_0$call_forEach$else$if$fun_$anonymous$$arg_3$call_ExposedDropdownMenu$fun_$anonymous$$arg_3$call_ExposedDropdownMenuBox$fun_$anonymous$$arg_3$call_Row$fun_$anonymous$$arg_3$call_Column$fun_ChatScreen`()
                    }
                )
            }
        }
    }
}
