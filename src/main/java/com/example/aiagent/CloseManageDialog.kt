/*
 * A no-argument callback that hides the manage dialog by setting its flag false.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

class CloseManageDialog(private val showManageDialog: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() { showManageDialog.value = false }
}
