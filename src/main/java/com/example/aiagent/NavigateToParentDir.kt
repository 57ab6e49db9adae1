/*
 * A callback that moves the observed current directory to the parent captured at construction.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import java.io.File

class NavigateToParentDir(
    private val parent: File,
    private val currentDir: MutableState<File>
) : () -> Unit {
    override operator fun invoke() {
        currentDir.value = parent
    }
}
