package com.example.aiagent

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches a search engine's result page and turns it into plain text for the chat request. */
object SearchService {
    /** sendChatMessage checks for these two markers and then sends the question without results. */
    const val FAILED = "搜索失败"
    const val NO_RESULTS = "未找到相关结果"
    private const val MAX_LENGTH = 4000

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Never throws: failures come back as text holding one of the markers. */
    suspend fun search(query: String, baseUrl: String): String = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(baseUrl + URLEncoder.encode(query, "UTF-8"))
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AiAgent")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext "$FAILED: HTTP ${response.code}"
                val text = htmlToText(response.body?.string().orEmpty())
                if (text.isEmpty()) NO_RESULTS else text.take(MAX_LENGTH)
            }
        } catch (e: Exception) {
            "$FAILED: ${e.message}"
        }
    }

    /** Drops scripts, styles and tags, decodes the common entities and squeezes whitespace. */
    private fun htmlToText(html: String): String = html
        .replace(Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("(?s)<!--.*?-->"), " ")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        .replace(Regex("\\s+"), " ")
        .trim()
}
