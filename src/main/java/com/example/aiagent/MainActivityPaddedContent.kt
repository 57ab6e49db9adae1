/*
 * Renders the main content area inside the given padding, choosing among a spinner, a no-workspace
 * prompt and one of four tab screens from shared MutableState holders passed in by its creator.
 * The class keeps no state of its own. It reads those holders during composition and hands them,
 * with the scope, context and activity, to callback objects that the screens invoke. Loading wins
 * over everything, then a null workspace, then the selected tab index. ButtonClickAction is the
 * button callback in the no-workspace branch: it resolves a default workspace on an IO thread and
 * then writes both workspace states, so the content switches to the tab screens on the next
 * recomposition.
 */
package com.example.aiagent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each parameter is a reference to a state holder or list shared with whoever constructed this
 * object, so writes made through the callbacks built here land in the same holders that invoke
 * reads.
 */
class MainActivityPaddedContent(
    private val messages: SnapshotStateList<Message>,
    private val activity: MainActivity,
    private val isLoadingState: MutableState<Boolean>,
    private val workspaceState: MutableState<File?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val workspacePathState: MutableState<String>,
    private val selectedTabState: MutableState<Int>,
    private val providersState: MutableState<List<ProviderConfig>>,
    private val activeModelIdState: MutableState<String?>,
    private val searchUrlState: MutableState<String>,
    private val searchNameState: MutableState<String>,
    private val isDarkModeState: MutableState<Boolean>,
) {
    /**
     * Every state holder is read through .value inside this composable, so Compose recomposes it
     * whenever one of those values changes. Finishing a load, setting a workspace or switching
     * tabs therefore redraws the right branch without any explicit refresh call.
     */
    @Composable
    operator fun invoke(
        padding: PaddingValues,
    ) {
        // The padding is applied once on this outer Box, so every branch below stays inside it,
        // including the full-size spinner and prompt boxes.
        Box(
            modifier = Modifier.padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            val isLoading = isLoadingState.value
            // Loading is checked first. While it is true, the workspace and tab are not read at
            // all, so a workspace that is already set stays hidden behind the spinner until
            // loading ends.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                val directory = workspaceState.value
                // A null workspace hides every tab, including settings. Within this content area,
                // the only control shown in this branch is the button below.
                if (directory == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // The icon size, its tint, the spacer heights and both texts come from
                            // `LiveLiterals$MainActivityKt` getters. A null contentDescription
                            // marks the icon as decorative for accessibility services.
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(`LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_0$call_size$arg_2$call_Icon$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`().dp),
                                tint = Color(`LiveLiterals$MainActivityKt`.`Long$arg_0$call_Color$arg_3$call_Icon$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`()),
                            )
                            Spacer(
                                modifier = Modifier.height(height = `LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_0$call_height$arg_0$call_Spacer$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`().dp),
                            )
                            Text(
                                text = `LiveLiterals$MainActivityKt`.`String$arg_0$call_Text$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Spacer(
                                modifier = Modifier.height(height = `LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_0$call_height$arg_0$call_Spacer_1$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`().dp),
                            )
                            Text(
                                text = `LiveLiterals$MainActivityKt`.`String$arg_0$call_Text_1$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`(),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(
                                modifier = Modifier.height(height = `LiveLiterals$MainActivityKt`.`Int$$$this$call_$get_dp$$arg_0$call_height$arg_0$call_Spacer_2$fun_$anonymous$$arg_3$call_Column$fun_$anonymous$$arg_3$call_Box$branch$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`().dp),
                            )
                            // A new ButtonClickAction is built on each recomposition of this
                            // branch, capturing the same scope and holders. Every click launches
                            // its own coroutine, so repeated clicks repeat the workspace lookup
                            // and the writes.
                            Button(
                                onClick = ButtonClickAction(
                                    scope = scope,
                                    context = context,
                                    activity = activity,
                                    workspacePathState = workspacePathState,
                                    workspaceState = workspaceState,
                                ),
                                content = { Text("使用默认工作区") },
                            )
                        }
                    }
                } else {
                    // These reads happen only once a workspace exists. Each value is passed down
                    // as a plain value, while its MutableState goes into a handler so that the
                    // screen can change it.
                    val tabIndex = selectedTabState.value
                    val providers = providersState.value
                    val activeModelId = activeModelIdState.value
                    val searchUrl = searchUrlState.value
                    val searchName = searchNameState.value
                    val isDarkMode = isDarkModeState.value
                    // The tab index is compared against four `LiveLiterals$MainActivityKt` getters
                    // in order, and the first match wins. An index matching none of them leaves
                    // this Box empty.
                    if (tabIndex == `LiveLiterals$MainActivityKt`.`Int$arg_1$call_EQEQ$cond$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`()) {
                        // The chat tab wraps activeModelIdState in SelectActiveModelHandler, while
                        // settings wraps the same holder in ActiveModelIdChangeHandler, so model
                        // changes from the two tabs go through different classes. The messages
                        // list is shared with the file tab.
                        ChatScreen(
                            providers = providers,
                            activeModelId = activeModelId,
                            onActiveModelChange = SelectActiveModelHandler(
                                scope = scope,
                                activeModelIdDelegate = activeModelIdState,
                                activity = activity,
                            ),
                            messages = messages,
                            searchEngineUrl = searchUrl,
                        )
                    } else if (tabIndex == `LiveLiterals$MainActivityKt`.`Int$arg_1$call_EQEQ$cond_1$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`()) {
                        // The null case was handled above, so directory is non-null here.
                        FileScreen(
                            rootDir = directory,
                            messages = messages,
                        )
                    } else if (tabIndex == `LiveLiterals$MainActivityKt`.`Int$arg_1$call_EQEQ$cond_2$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`()) {
                        // The terminal tab gets only the activity's dataStoreManager and none of
                        // the values read above.
                        TerminalScreen(activity.dataStoreManager)
                    } else if (tabIndex == `LiveLiterals$MainActivityKt`.`Int$arg_1$call_EQEQ$cond_3$when$else$if$else$if$fun_$anonymous$$arg_3$call_Box$fun_$anonymous$$arg_9$call_Scaffold$fun_$anonymous$$arg_3$call_MaterialTheme$fun_$anonymous$$arg_1$call_setContent$fun_onCreate$class_MainActivity`()) {
                        // Settings receives each current value together with a writer for it.
                        // workspacePath is read straight from workspacePathState here rather than
                        // from a local above. onPickWorkspace gets only the activity, whereas
                        // onWorkspacePathChange also gets both workspace holders, the scope and
                        // the context.
                        SettingsScreen(
                            providers = providers,
                            onProvidersChange = ProvidersChangeHandler(
                                scope = scope,
                                providersDelegate = providersState,
                                activity = activity,
                            ),
                            activeModelId = activeModelId,
                            onActiveModelChange = ActiveModelIdChangeHandler(
                                scope = scope,
                                activeModelIdDelegate = activeModelIdState,
                                activity = activity,
                            ),
                            workspacePath = workspacePathState.value,
                            onWorkspacePathChange = WorkspacePickedAction(
                                scope = scope,
                                workspacePathState = workspacePathState,
                                activity = activity,
                                context = context,
                                workspaceState = workspaceState,
                            ),
                            onPickWorkspace = OpenDocumentTreeAction(activity = activity),
                            onRestoreProviders = LoadProvidersAction(
                                scope = scope,
                                activity = activity,
                                context = context,
                                providersState = providersState,
                            ),
                            searchEngineName = searchName,
                            searchEngineUrl = searchUrl,
                            onSearchEngineChange = SearchEngineSavedAction(
                                activity = activity,
                                scope = scope,
                                searchNameState = searchNameState,
                                searchUrlState = searchUrlState,
                            ),
                            onBack = SettingsBackAction(activity = activity),
                            isDarkMode = isDarkMode,
                            onDarkModeChange = DarkModeChangeHandler(
                                scope = scope,
                                isDarkModeDelegate = isDarkModeState,
                                activity = activity,
                            ),
                        )
                    }
                }
            }
        }
    }
}

// ---- helpers ----
private class ButtonClickAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val activity: MainActivity,
    private val workspacePathState: MutableState<String>,
    private val workspaceState: MutableState<File?>,
) : Function0<Unit> {
    /**
     * Implements Function0<Unit>, the () -> Unit shape that Button's onClick expects, so an
     * instance can be passed to it directly.
     */
    override fun invoke() {
        // The workspace lookup runs on Dispatchers.IO inside the given scope. withContext checks
        // for cancellation when it is entered, so if that scope is cancelled before the lookup
        // returns, neither state is written.
        scope.launch(Dispatchers.IO) {
            val workspace = activity.getOrCreateDefaultWorkspace(context)
            // Snapshot state is written back on Dispatchers.Main. The path is set before the
            // workspace, and both writes happen in one block, so the tab screens appear with
            // workspacePathState already holding the new directory's absolutePath.
            withContext(Dispatchers.Main) {
                workspacePathState.value = workspace.absolutePath
                workspaceState.value = workspace
            }
        }
    }
}
