/*
 * Sends chat requests to a language model endpoint over OkHttp, using either a native
 * Anthropic-style request shape or an OpenAI-compatible one depending on the base URL. chat and
 * chatStream build the same trimmed history and headers. chat returns one parsed reply, while
 * chatStream emits text pieces read from server-sent event lines. fetchModels lists model ids, and
 * testConnection sends a tiny probe with its own shorter timeouts. Failures come back as returned
 * or emitted message strings, or an empty list, rather than as exceptions, and chat and chatStream
 * wrap their work in MemoryGuard.tryReclaim before and MemoryGuard.forceGC in finally.
 */
package com.example.aiagent

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AiService {
    /**
     * One client is shared by chat, chatStream and fetchModels, so they reuse its connection pool.
     * Connect and read each wait up to 30 seconds, and a timeout surfaces as an exception that
     * each method catches.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on Dispatchers.IO because execute() blocks. The result is either the reply text or a
     * string starting with an error prefix. Callers can tell them apart only by that text, because
     * every exception inside try is turned into a string.
     */
    suspend fun chat(
        baseUrl: String,
        apiKey: String,
        model: String,
        messages: List<Message>
    ): String = withContext(Dispatchers.IO) {
        // 调用前尝试预回收内存
        MemoryGuard.tryReclaim(0.8f)
        try {
            // The style is chosen by substring. A base URL containing anthropic but not openai
            // gets the native shape, so a proxy URL containing both words is treated as
            // OpenAI-compatible.
            val isClaudeNative = baseUrl.contains("anthropic") &&
                !baseUrl.contains("openai")

            val url: String
            val headers = mutableMapOf<String, String>()
            // Only the last 20 messages are sent. With 25 messages, indexes 5 to 24 go out, and
            // anything earlier, including a leading system message, is dropped in both styles.
            val lastMessages = messages.takeLast(20)
            val jsonBody = JSONObject()

            if (isClaudeNative) {
                url = baseUrl + "/messages"
                headers["x-api-key"] = apiKey.trim()
                headers["anthropic-version"] = "2023-06-01"
                headers["content-type"] = "application/json"

                jsonBody.put("model", model)
                // max_tokens is set only in the native shape; the OpenAI-compatible body leaves
                // the reply length to the server.
                jsonBody.put("max_tokens", 4096)

                val msgArray = JSONArray()
                // System messages are left out of the native array, and no separate system field
                // is added. With 20 kept messages of which 2 are system, 18 are sent.
                for (message in lastMessages.filter { it.role != "system" }) {
                    val msgObj = JSONObject()
                    msgObj.put("role", message.role)
                    msgObj.put("content", message.content)
                    msgArray.put(msgObj)
                }
                jsonBody.put("messages", msgArray)
            } else {
                url = baseUrl + "/chat/completions"
                headers["Authorization"] = "Bearer " + apiKey.trim()
                headers["Content-Type"] = "application/json"

                jsonBody.put("model", model)
                jsonBody.put("stream", false)

                val msgArray = JSONArray()
                for (message in lastMessages) {
                    val msgObj = JSONObject()
                    msgObj.put("role", message.role)
                    msgObj.put("content", message.content)
                    msgArray.put(msgObj)
                }
                jsonBody.put("messages", msgArray)
            }

            val jsonString = jsonBody.toString()
            // The body bytes are produced from the finished JSON string whenever OkHttp asks this
            // body to write itself.
            val body = object : RequestBody() {
                override fun contentType(): MediaType? =
                    "application/json; charset=utf-8".toMediaType()

                override fun writeTo(sink: BufferedSink) {
                    sink.write(jsonString.toByteArray(Charsets.UTF_8))
                }
            }
            val request = Request.Builder()
                .url(url)
                .apply {
                    // Headers come from the map filled above, so the two styles differ in headers
                    // only through that map.
                    headers.forEach { (k, v) -> addHeader(k, v) }
                }
                .post(body)
                .build()

            val response = client.newCall(request).execute()
            // string() reads the whole body into memory, and a missing body becomes an empty
            // string. Both the error branch and the parser below receive this value.
            val responseBody = response.body?.string() ?: ""

            if (!response.isSuccessful) {
                // Four status codes get fixed messages. Any other failure code parses the body as
                // JSON and uses its error field, falling back to the raw body. A body that is not
                // JSON makes that constructor throw, and the catch below returns the exception
                // message instead.
                val errMsg = when (response.code) {
                    401 -> "API 密钥无效或已过期 (401)"
                    404 -> "接口地址或模型不存在 (404)"
                    429 -> "请求过于频繁，请稍后再试 (429)"
                    500 -> "服务器内部错误 (500)"
                    else -> "请求失败 (HTTP " + response.code + "): " + JSONObject(responseBody).optString("error", responseBody)
                }
                // Returns from withContext rather than from an enclosing function, so finally
                // still runs forceGC before the caller receives the string.
                return@withContext "错误: " + errMsg
            }

            // Native replies take content[0].text, and OpenAI-compatible replies take
            // choices[0].message.content. A missing key or an empty array throws JSONException,
            // which becomes a request exception string.
            if (isClaudeNative) {
                JSONObject(responseBody)
                    .getJSONArray("content")
                    .getJSONObject(0)
                    .getString("text")
            } else {
                JSONObject(responseBody)
                    .getJSONArray("choices")
                    .getJSONObject(0)
                    .getJSONObject("message")
                    .getString("content")
            }
            } catch (e: Exception) {
                "请求异常: " + e.message
            } finally {
                // Runs on every exit path, including the early error return and the catch.
                MemoryGuard.forceGC()
            }
        }


    /**
     * This is a cold flow: nothing is sent until collection, and each collection sends a new
     * request. No flowOn is applied here, so execute() and the line reads run in the collector's
     * context.
     */
    fun chatStream(
        baseUrl: String,
        apiKey: String,
        model: String,
        messages: List<Message>
    ): Flow<String> = flow {
        // 流式入口同样先尝试回收内存
        MemoryGuard.tryReclaim(0.8f)
        try {
        val isClaudeNative = baseUrl.contains("anthropic") &&
            !baseUrl.contains("openai")

        val url: String
        val headers = mutableMapOf<String, String>()
        val lastMessages = messages.takeLast(20)
        val jsonBody = JSONObject()

        if (isClaudeNative) {
            url = baseUrl + "/messages"
            headers["x-api-key"] = apiKey.trim()
            headers["anthropic-version"] = "2023-06-01"
            headers["content-type"] = "application/json"

            jsonBody.put("model", model)
            jsonBody.put("max_tokens", 4096)
            // Both styles set stream to true, so the server answers with the event lines read
            // below.
            jsonBody.put("stream", true)

            val msgArray = JSONArray()
            for (message in lastMessages.filter { it.role != "system" }) {
                val msgObj = JSONObject()
                msgObj.put("role", message.role)
                msgObj.put("content", message.content)
                msgArray.put(msgObj)
            }
            jsonBody.put("messages", msgArray)
        } else {
            url = baseUrl + "/chat/completions"
            headers["Authorization"] = "Bearer " + apiKey.trim()
            headers["Content-Type"] = "application/json"

            jsonBody.put("model", model)
            jsonBody.put("stream", true)

            val msgArray = JSONArray()
            for (message in lastMessages) {
                val msgObj = JSONObject()
                msgObj.put("role", message.role)
                msgObj.put("content", message.content)
                msgArray.put(msgObj)
            }
            jsonBody.put("messages", msgArray)
        }

        val jsonBodyString = jsonBody.toString()

        // 请求体分块写入 sink，每写满一定字节数 flush 一次
        val requestBody = object : RequestBody() {
            override fun contentType(): MediaType? =
                "application/json; charset=utf-8".toMediaType()

            // Writes the body in 1024-byte pieces and flushes whenever the written count is a
            // multiple of 8192. A 20000-byte body flushes at 8192 and 16384, and its last 3616
            // bytes are left in the sink's buffer.
            override fun writeTo(sink: BufferedSink) {
                val bytes = jsonBodyString.toByteArray(Charsets.UTF_8)
                var offset = 0
                val chunkSize = 1024
                while (offset < bytes.size) {
                    val length = minOf(chunkSize, bytes.size - offset)
                    sink.write(bytes, offset, length)
                    offset += length
                    if (offset % (8 * 1024) == 0) sink.flush()
                }
            }
        }
        
        val request = Request.Builder()
            .url(url)
            .apply {
                headers.forEach { (k, v) -> addHeader(k, v) }
            }
            .post(requestBody)
            .build()
            
        // 使用 .use 自动关闭 response，防止内存泄漏
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The body is read as a whole string only on failure; on success it is consumed
                // line by line instead.
                val responseBody = response.body?.string() ?: ""
                val errMsg = when (response.code) {
                    401 -> "API 密钥无效或已过期 (401)"
                    404 -> "接口地址或模型不存在 (404)"
                    429 -> "请求过于频繁，请稍后再试 (429)"
                    500 -> "服务器内部错误 (500)"
                    else -> "请求失败 (HTTP " + response.code + "): " + JSONObject(responseBody).optString("error", responseBody)
                }
                // The error reaches the collector as a single item, then return@flow ends the
                // flow, while use still closes the response.
                emit("错误: " + errMsg)
                return@flow
            }
            
            response.body?.source()?.use { source ->
                while (!source.exhausted()) {
                    // readUtf8Line returns null at end of stream, which breaks the loop just as
                    // exhausted() would.
                    val line = source.readUtf8Line() ?: break
                    // Only lines beginning with data and a space are parsed; event lines and blank
                    // separators are skipped. substring(6) drops exactly that prefix, so the line
                    // data: {...} yields {...}.
                    if (line.startsWith("data: ")) {
                        val data = line.substring(6)
                        // [DONE] stops reading even if more bytes follow it.
                        if (data == "[DONE]") break
                        
                        // Only JSON parsing and extraction are guarded here, so one bad chunk is
                        // skipped without ending the stream. What emit throws goes on to the
                        // collector.
                        try {
                            val json = JSONObject(data)
                            val content = if (isClaudeNative) {
                                // When content[0] exists, its text, or an empty string, is used
                                // and delta is not checked. Otherwise delta.text is used, and a
                                // chunk with neither gives null, so nothing is emitted.
                                json.optJSONArray("content")
                                    ?.optJSONObject(0)
                                    ?.optString(
                                        "text",
                                        ""
                                    ) ?: json.optJSONObject("delta")?.optString(
                                    "text", ""
                                )
                            } else {
                                // OpenAI-compatible chunks carry text in choices[0].delta.content.
                                // Role-only or closing chunks give empty or null here and emit
                                // nothing.
                                json.optJSONArray("choices")
                                    ?.optJSONObject(0)
                                    ?.optJSONObject("delta")
                                    ?.optString("content", "")
                            }
                            if (!content.isNullOrEmpty()) emit(content)
                        } catch (e: JSONException) {
                            // 解析失败的数据块直接跳过，继续读取下一行
                        }
                    }
                }
            }
        }
        } catch (e: CancellationException) {
            // A cancelled or finished collector ends the flow here, without another emit.
            throw e
        } catch (e: Exception) {
            // Failures before or during streaming reach the collector as one final item with an
            // error prefix instead of an exception.
            emit("请求异常: " + e.message)
        } finally {
            MemoryGuard.forceGC()
        }
    }

    /**
     * A failure, a non-success status or an unexpected shape all yield an empty list, so an empty
     * result cannot distinguish no models from an error. The code expects a top-level data array
     * of objects with an id. One element without an id makes getString throw and empties the whole
     * list.
     */
    suspend fun fetchModels(baseUrl: String, apiKey: String): List<String> = withContext(Dispatchers.IO) {
        try {
            // Always sends Bearer authorization, whatever style the base URL has.
            val request = Request.Builder()
                .url(baseUrl + "/models")
                .addHeader("Authorization", "Bearer " + apiKey.trim())
                .get()
                .build()
            
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: ""
            
            // Returns before parsing, so an error body is never read as JSON here.
            if (!response.isSuccessful) return@withContext emptyList()
            
            val jsonObj = JSONObject(responseBody)
            val data = jsonObj.getJSONArray("data")
            (0 until data.length()).map { data.getJSONObject(it).getString("id") }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Uses its own client with a 10-second connect and a 15-second read timeout, built on each
     * call, so a probe gives up sooner than chat's 30 seconds.
     */
    suspend fun testConnection(baseUrl: String, apiKey: String, model: String): ConnectivityResult = withContext(Dispatchers.IO) {
        val testClient = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .build()
            
        try {
            // Every endpoint is probed with the same body shape, which both styles accept: one
            // fixed message, an Int field and a Boolean field.
            val jsonBody = JSONObject().apply {
                put("model", model)
                put("messages", JSONArray(listOf(JSONObject().apply { put("role", "user"); put("content", "Hi") })))
                // max_tokens 5 keeps the probe reply small. Success is judged only by status code,
                // and the reply text is never parsed.
                put("max_tokens", 5)
                put("stream", false)
            }.toString()

            // The URL suffix and key headers follow the endpoint style, as in chat.
            val isClaudeNative = baseUrl.contains("anthropic") &&
                !baseUrl.contains("openai")
            val request = Request.Builder()
                .url(baseUrl + if (isClaudeNative) "/messages" else "/chat/completions")
                .apply {
                    if (isClaudeNative) {
                        addHeader("x-api-key", apiKey.trim())
                        addHeader("anthropic-version", "2023-06-01")
                    } else {
                        addHeader("Authorization", "Bearer " + apiKey.trim())
                    }
                }
                .addHeader("Content-Type", "application/json")
                .post(jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            
            val response = testClient.newCall(request).execute()
            // The body is read even on success, but only the error branch uses it.
            val responseBody = response.body?.string() ?: ""
            
            if (response.isSuccessful) {
                ConnectivityResult.Success
            } else {
                val errorMsg = when (response.code) {
                    401 -> "API 密钥无效或已过期 (401)"
                    404 -> "接口地址或模型不存在 (404)"
                    429 -> "请求过于频繁，请稍后再试 (429)"
                    500 -> "服务器内部错误 (500)"
                    else -> "请求失败 (HTTP " + response.code + "): " + JSONObject(responseBody).optString("error", responseBody)
                }
                ConnectivityResult.Failure(errorMsg)
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException and UnknownHostException are caught before Exception so each
            // gets its own message. Placing the generic catch first would send both to it.
            ConnectivityResult.Failure("连接超时，请检查网络或接口地址")
        } catch (e: UnknownHostException) {
            ConnectivityResult.Failure("无法解析主机，请检查接口地址")
        } catch (e: Exception) {
            ConnectivityResult.Failure("连接失败: " + e.message)
        }
    }
}
