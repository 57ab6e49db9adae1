/*
 * Builds the main screen as a callable Compose function: a Scaffold with a bottom navigation bar
 * and a body chosen by the selected tab. The selected tab index lives in remembered state created
 * here. The tab bar writes it on click, and MainActivityPaddedContent reads it together with the
 * shared states passed in through the constructor. The tab labels and the starting index come from
 * LiveLiterals accessors.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to state owned by the caller and forwards them to the body on each
 * composition, so every tab works on the same shared values.
 */
internal class MainScreenContent(
    private val messages: SnapshotStateList<Message>,
    private val activity: MainActivity,
    private val isLoadingState: MutableState<Boolean>,
    private val workspaceState: MutableState<File?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val workspacePathState: MutableState<String>,
    private val providersState: MutableState<List<ProviderConfig>>,
    private val activeModelIdState: MutableState<String?>,
    private val searchUrlState: MutableState<String>,
    private val searchNameState: MutableState<String>,
    private val isDarkModeState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps the index across recompositions, so a tab picked by a click stays
        // selected. Without it, every recomposition would recreate the state at its initial value.
        val selectedTabState = remember {
            mutableStateOf(`LiveLiterals$MainActivityKt`.`Int$arg_0$call_mutableStateOf$fun_$anonymous$$arg_0$call_remember$val_selectedTab$delegate$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`())
        }
        // Four labels, matched by position to the four icons in MainTabBar. A label's position in
        // this list is the value stored in selectedTabState when that tab is chosen.
        val tabs = listOf(
            `LiveLiterals$MainActivityKt`.`String$0$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
            `LiveLiterals$MainActivityKt`.`String$1$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
            `LiveLiterals$MainActivityKt`.`String$2$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
            `LiveLiterals$MainActivityKt`.`String$3$vararg$arg_0$call_listOf$val_tabs$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
        )
        // Tab bar at the bottom, body switches on the selected tab
        Scaffold(
            bottomBar = { MainTabBar(tabs, selectedTabState) },
            content = { MainActivityPaddedContent(messages, activity, isLoadingState, workspaceState, scope, context, workspacePathState, selectedTabState, providersState, activeModelIdState, searchUrlState, searchNameState, isDarkModeState)(it) },
        )
    }

    /** One item per tab label; the selected index follows selectedTabState. */
    @Composable
    private fun MainTabBar(tabs: List<String>, selectedTabState: MutableState<Int>) {
        // Each icon is looked up as icons[index] by the label's position, so this list must be in
        // the same order as tabs and at least as long. A fifth label would make the lookup throw
        // IndexOutOfBoundsException.
        val icons = listOf(Icons.Default.Email, Icons.Default.List, Icons.Default.Build, Icons.Default.Settings)
        NavigationBar {
            // An item is drawn as selected when its index equals the stored value. For example,
            // clicking the third item stores 2, which recomposes both the bar and the body.
            tabs.forEachIndexed { index, label ->
                NavigationBarItem(
                    selected = selectedTabValue(selectedTabState) == index,
                    onClick = { setSelectedTab(selectedTabState, index) },
                    icon = { Icon(icons[index], contentDescription = null) },
                    label = { Text(label) },
                )
            }
        }
    }

    private fun selectedTabValue(selectedTabState: MutableState<Int>): Int {
        return selectedTabState.value
    }

    /**
     * No bounds check is made here; only indexes produced by the forEachIndexed loop over tabs are
     * passed in.
     */
    private fun setSelectedTab(selectedTabState: MutableState<Int>, value: Int) {
        selectedTabState.value = value
    }
}
