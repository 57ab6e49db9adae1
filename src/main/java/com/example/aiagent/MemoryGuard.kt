package com.example.aiagent

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

/** Watches the system's memory warnings and asks the VM to collect when the heap runs full. */
object MemoryGuard {
    private var lowMemoryCallback: (() -> Unit)? = null
    private var monitoredApp: Context? = null

    /** The latest callback replaces the earlier one, so a recreated activity takes over. */
    fun setLowMemoryCallback(callback: () -> Unit) {
        lowMemoryCallback = callback
    }

    /**
     * Registers one monitor with the application context; later calls with the same application
     * keep it. A new application (a new process, or a new test) gets its own monitor.
     */
    fun registerMemoryMonitor(context: Context) {
        val app = context.applicationContext
        if (monitoredApp === app) return
        val callbacks = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) lowMemoryCallback?.invoke()
            }

            override fun onLowMemory() {
                lowMemoryCallback?.invoke()
            }

            override fun onConfigurationChanged(newConfig: Configuration) {}
        }
        app.registerComponentCallbacks(callbacks)
        monitoredApp = app
    }

    /** Collects only when more than ratio of the maximum heap is in use. */
    fun tryReclaim(ratio: Float) {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        if (used > runtime.maxMemory() * ratio) forceGC()
    }

    fun forceGC() {
        System.gc()
    }
}
