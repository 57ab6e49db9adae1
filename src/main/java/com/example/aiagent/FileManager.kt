package com.example.aiagent

import android.content.Context
import java.io.File

/** Workspace folder and file writes of the files tab. */
object FileManager {
    /**
     * Creates the folder at path when missing. Returns it when it is a writable directory, or null
     * when path is blank or the folder cannot be made or written.
     */
    fun initializeWorkspace(context: Context, path: String?): File? {
        if (path.isNullOrBlank()) return null
        return try {
            val dir = File(path)
            if (!dir.exists()) dir.mkdirs()
            dir.takeIf { it.isDirectory && it.canWrite() }
        } catch (e: SecurityException) {
            null
        }
    }

    fun writeText(file: File, text: String) {
        file.writeText(text)
    }
}
