/*
 * Renders a model's error line only while its connectivity status is FAILED; any other status
 * emits nothing.
 */
package com.example.aiagent

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Shows the model's error message after a failed connectivity test. */
internal class ModelConfigItemErrorText(
    private val model: ModelConfig,
) {
    @Composable
    operator fun invoke() {
        if (model.connectivityStatus == ConnectivityStatus.FAILED) {
            // A null errorMessage falls back to a fixed text, so a failed model still shows an
            // error line in the theme's error color.
            Text(
                text = model.errorMessage ?: LiveLiteralsMainActivity.errorTextFallback,
                color = MaterialTheme.colorScheme.error,
                style = TextStyle(fontSize = LiveLiteralsMainActivity.errorTextSize.sp),
            )
        }
    }
}
