/*
 * Hosts the Compose UI and routes storage permission, crashes, memory pressure and directory picks
 * into the app's helpers. onCreate first installs a process-wide uncaught-exception handler. It
 * then builds the DataStoreManager that the memory callbacks later clear, asks for storage access
 * and hooks MemoryGuard, and finally composes state holders that loadInitialState fills and
 * MainScreenContent reads. permissionJustGranted ties checkAndRequestPermissions to onResume,
 * which recreates the activity once access is present on return so the UI reloads. Picked
 * directories come through directoryPickerLauncher, are turned into a path by getPathFromUri, and
 * are handed to applyPickedDirectory on the lifecycle scope.
 */
package com.example.aiagent

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), ComponentCallbacks2 {
    internal lateinit var dataStoreManager: DataStoreManager
    /**
     * Set to true only when a request is started; onResume clears it after its single recreate, so
     * a normal resume with access already held never recreates the activity.
     */
    private var permissionJustGranted = false
    // 搜索引擎配置
    internal var searchEngineName by mutableStateOf("\u5938\u514b")
    internal var searchBaseUrl by mutableStateOf("https://quark.sm.cn/s?q=")

    // 主线程 Handler
    private val handler = Handler(Looper.getMainLooper())
    // The handler in place before this activity's own one; it ends the process. Restored in onDestroy.
    private val previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
    // 用于标记工作区是否已初始化
    internal var workspaceInitialized = false

    // 目录选择结果回调
    internal val directoryPickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A cancelled result, or an OK result with no data or no URI, falls through without
            // any message.
            val uri: Uri? = result.data?.data
            uri?.let {
                try {
                    // URI 转换为路径
                    val path = getPathFromUri(it)
                    if (!path.isNullOrBlank()) {
                        // Runs in lifecycleScope, so the apply step is cancelled if the activity
                        // is destroyed before it finishes.
                        lifecycleScope.launch {
                            applyPickedDirectory(this@MainActivity, path)
                        }
                    } else {
                        Toast.makeText(
                            this,
                            "\u83b7\u53d6\u76ee\u5f55\u8def\u5f84\u5931\u8d25\uff0c\u8bf7\u624b\u52a8\u8f93\u5165",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        this,
                        "\u9009\u62e9\u76ee\u5f55\u5931\u8d25: " + e.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * The handler is installed before super.onCreate so that failures in the rest of creation are
     * also logged. For threads other than the main one it only logs and shows the dialog, and the
     * process keeps running.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 捕获未处理异常（显示错误弹窗并记录日志）
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleGlobalException(throwable)
            // The main looper cannot go on after its own failure, so the previous handler ends the app.
            if (thread === Looper.getMainLooper().thread) previousExceptionHandler?.uncaughtException(thread, throwable)
        }
        super.onCreate(savedInstanceState)
        // Must be assigned before any memory callback fires, because onTrimMemory and onLowMemory
        // read this lateinit field and would throw if it were unset.
        dataStoreManager = DataStoreManager(this)

        // 权限请求
        checkAndRequestPermissions()

        // 注册低内存回调
        MemoryGuard.setLowMemoryCallback {
            // MemoryGuard's callback may arrive off the main thread; launching on lifecycleScope
            // runs the cleanup on the main dispatcher and ties it to this activity.
            lifecycleScope.launch {
                lowMemoryCleanup(this@MainActivity)
            }
        }
        // 注册自定义内存监控器
        MemoryGuard.registerMemoryMonitor(this)

        // The remembered holders survive recomposition but not recreate(), so every recreate from
        // the permission, workspace or trim paths rebuilds them and reloads state from storage.
        setContent {
            val context = LocalContext.current
            val providers = remember { mutableStateOf<List<ProviderConfig>>(listOf()) }
            val activeModelId = remember { mutableStateOf<String?>(null) }
            val isLoading = remember { mutableStateOf(false) }
            val isDarkMode = remember { mutableStateOf(false) }
            // Only a first value; loadInitialState receives this holder and can replace it.
            val workspacePath = remember { mutableStateOf("/storage/emulated/0/Download/Workspace/") }
            val workspace = remember { mutableStateOf<File?>(null) }
            val searchNameState = remember { mutableStateOf(searchEngineName) }
            val searchUrlState = remember { mutableStateOf(searchBaseUrl) }
            val messages = remember { mutableStateListOf<ChatMessage>() }
            val coroutineScope = rememberCoroutineScope()

            // 初始化加载配置
            LaunchedEffect(Unit) {
                // Keyed on Unit, so it runs once each time this content enters composition.
                loadInitialState(
                    activity = this@MainActivity,
                    context = context,
                    messages = messages,
                    providers = providers,
                    activeModelId = activeModelId,
                    workspacePath = workspacePath,
                    workspace = workspace,
                    searchNameState = searchNameState,
                    searchUrlState = searchUrlState,
                    isDarkMode = isDarkMode,
                    isLoading = isLoading
                )
            }

            // A separate LaunchedEffect so that observing messages runs in its own coroutine,
            // concurrently with the initial load, and neither waits for the other.
            LaunchedEffect(Unit) {
                observeMessages(messages, this@MainActivity)
            }

            MaterialTheme(
                colorScheme = if (isDarkMode.value) darkColorScheme() else lightColorScheme()
            ) {
                // MainScreenContent returns a function value, and the trailing () calls it
                // immediately inside the theme.
                MainScreenContent(
                    messages = messages,
                    activity = this,
                    isLoadingState = isLoading,
                    workspaceState = workspace,
                    scope = coroutineScope,
                    context = context,
                    workspacePathState = workspacePath,
                    providersState = providers,
                    activeModelIdState = activeModelId,
                    searchUrlState = searchUrlState,
                    searchNameState = searchNameState,
                    isDarkModeState = isDarkMode
                )()
            }
        }
    }

    // 权限请求结果
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        // 1001 is the request code passed by checkAndRequestPermissions. Every result must be
        // granted, so a partial grant, or an empty array from a cancelled request, leaves the
        // activity as it is.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                // 权限已被授予，重启Activity
                recreate()
            }
        }
    }
    
    // 检查并请求存储权限
    internal fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 需要 MANAGE_EXTERNAL_STORAGE
            if (!Environment.isExternalStorageManager()) {
                permissionJustGranted = true
                try {
                    // The settings screen returns no result to this activity, so the follow-up
                    // happens in onResume through permissionJustGranted.
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(
                        this, 
                        "无法打开权限设置，请手动授予文件访问权限",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // 不要立即重启Activity，等待用户返回后再处理
            }
        } else {
            // Android 10 及以下使用 READ/WRITE_EXTERNAL_STORAGE
            val permissions = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            // Only permissions not yet held are requested; when both are held, no dialog appears
            // and the flag is left unchanged.
            if (permissions.isNotEmpty()) {
                permissionJustGranted = true
                requestPermissions(permissions.toTypedArray(), 1001)
            }
        }
    }

    /**
     * The default workspace, Download/Workspace on the primary storage (/storage/emulated/0 on a
     * phone), or a folder in the app's own files when that cannot be made.
     */
    fun getOrCreateDefaultWorkspace(context: android.content.Context): File =
        FileManager.initializeWorkspace(context, File(Environment.getExternalStorageDirectory(), "Download/Workspace").path)
            ?: File(context.filesDir, "Workspace").apply { mkdirs() }

    /**
     * Reads the saved path and asks FileManager for a workspace there. If it gets one, it shows
     * the path and recreates the activity so the composition reloads; if it gets null, it only
     * shows a long message and keeps the current activity.
     */
    internal fun refreshWorkspace() {
        lifecycleScope.launch {
            val savedPath = dataStoreManager.loadWorkspacePath()
            val workspace = FileManager.initializeWorkspace(this@MainActivity, savedPath)
            workspace?.let {
                Toast.makeText(
                    this@MainActivity,
                    "工作区已切换: " + it.absolutePath,
                    Toast.LENGTH_SHORT
                ).show()
                recreate() // 简单刷新
            } ?: Toast.makeText(
                this@MainActivity,
                "未找到可用的工作区",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // 权限授予回调
    override fun onResume() {
        super.onResume()
        
        // 检查是否是从权限设置页面返回
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 检查 MANAGE_EXTERNAL_STORAGE
            if (Environment.isExternalStorageManager() && permissionJustGranted) {
                permissionJustGranted = false  // 重置标志
                recreate() // 触发UI刷新
            }
        } else {
            // Android 10 及以下检查传统存储权限
            val hasRead = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            val hasWrite = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            if (hasRead && hasWrite && permissionJustGranted) {
                permissionJustGranted = false
                recreate()
            }
        }
    }

    override fun onDestroy() {
        // The installed lambda captures this activity, so putting the earlier handler back stops
        // the global handler from referring to a destroyed instance.
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler)
        super.onDestroy()
    }

    // 异常处理：写入日志文件并显示错误弹窗
    private fun handleGlobalException(throwable: Throwable) {
        // 1. 写入日志文件
        val logFile = File(filesDir, "crash_log.txt")
        try {
            // The log lives in the app's private files directory and grows by appending, with
            // entries separated by a blank line after each stack trace.
            logFile.appendText(
                "${System.currentTimeMillis()}: ${throwable.stackTraceToString()}\n\n"
            )
        } catch (e: Exception) {
            // 日志写入失败，避免循环异常
        }

        // 2. 显示错误弹窗（主线程操作）
        runOnUiThread {
            // Dialogs must be built on the main thread, and runOnUiThread posts the block there
            // when the crash happened on another thread.
            AlertDialog.Builder(this).apply {
                setTitle("程序错误")
                setMessage(
                    """发生未处理的异常：${throwable.message}

详细日志已保存"""
                )
                setPositiveButton("确定") { _, _ -> }
                // Back and outside taps cannot close the dialog, so the empty listener on the
                // button is its only way to be dismissed.
                setCancelable(false)
                show()
            }
        }

        // 3. OOM特殊处理（强制内存优化）
        if (throwable is OutOfMemoryError) {
            MemoryGuard.forceGC()
        }
    }

    // 处理内存压力回调
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Platform levels are RUNNING_MODERATE 5, RUNNING_LOW 10, RUNNING_CRITICAL 15, UI_HIDDEN
        // 20, BACKGROUND 40, MODERATE 60 and COMPLETE 80. With the threshold at 10, RUNNING_LOW,
        // RUNNING_CRITICAL, UI_HIDDEN and all background levels trigger the cleanup, for example
        // when the app's UI is hidden; RUNNING_MODERATE does not.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            MemoryGuard.forceGC()
            lifecycleScope.launch {
                // clearCache runs in a coroutine on lifecycleScope, so it is dropped if the
                // activity is destroyed first.
                dataStoreManager.clearCache(true)
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Performs the same cleanup as the trim path above, for the older callback that has no
        // level.
        MemoryGuard.forceGC()
        lifecycleScope.launch {
            dataStoreManager.clearCache(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }
    
    // URI 转路径
    private fun getPathFromUri(uri: Uri): String? {
        return try {
            // Before Q the tree's document id is split on ":", and the part after the first colon
            // is appended to its volume: primary storage, or /storage/<volume id> for a removable
            // one. For example "primary:Download/Work" gives "/storage/emulated/0/Download/Work".
            // With no colon the result is "".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Android 10 之前通过文档 ID 拼接路径
                val docId = DocumentsContract.getTreeDocumentId(uri)
                val split = docId.split(":")
                if (split.size > 1) {
                    (if (split[0] == "primary") "/storage/emulated/0/" else "/storage/" + split[0] + "/") + split[1]
                } else {
                    ""
                }
            } else {
                // Android 10+ 通过 ContentResolver 查询
                val cursor = contentResolver.query(
                    DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri)), null, null, null, null
                )
                // use closes the cursor. The queried document id maps to a path as before Q. With
                // no row the result is null, and a thrown exception yields "". The picker callback
                // treats null and blank alike.
                cursor?.use { 
                    if (it.moveToFirst()) {
                        // In this branch a missing id column, or an id with no colon, throws at
                        // split[1], and the outer catch turns that into "" rather than null.
                        val split = it.getString(it.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)).split(":")
                        (if (split[0] == "primary") "/storage/emulated/0/" else "/storage/" + split[0] + "/") + split[1]
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            ""
        }
    }
}
