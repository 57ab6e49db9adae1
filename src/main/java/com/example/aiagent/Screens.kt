package com.example.aiagent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDERS, replaced by the real screens.
@Composable
fun SettingsScreen(
    providers: List<ProviderConfig>, onProvidersChange: (List<ProviderConfig>) -> Unit,
    activeModelId: String?, onActiveModelChange: (String) -> Unit,
    workspacePath: String, onWorkspacePathChange: (String) -> Unit,
    onResetSetup: () -> Unit, onClearChat: () -> Unit,
    searchEngineName: String, searchEngineUrl: String, onSearchEngineChange: (String, String) -> Unit,
    onBack: () -> Unit, isDarkMode: Boolean, onDarkModeChange: (Boolean) -> Unit,
) { Text("settings") }
