/*
 * Shows the standard exposed-dropdown trailing icon, reading modelExpanded on each composition so
 * the icon follows the shared expanded state.
 */
package com.example.aiagent

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** ExposedDropdownMenuDefaults.TrailingIcon 包装 */
class ModelDropdownTrailingIcon(private val modelExpanded: MutableState<Boolean>) {
    @Composable operator fun invoke() = ExposedDropdownMenuDefaults.TrailingIcon(modelExpanded.value)
}
