package com.example.aiagent

import com.example.aiagent.`LiveLiterals$MainActivityKt` as LiveLiterals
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

/**
 * Stateless apart from the shared client, so all methods may be called from several coroutines at
 * once. Each call builds its own request, headers and body.
 */
object AiService {
    /**
     * One client is shared by chat, chatStream and fetchModels so they reuse its connection pool.
     * testConnection builds its own client instead.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Sends at most the last few messages and returns the whole reply as one string. Failures
     * never throw. HTTP errors, parse errors and network errors all come back as ordinary strings
     * with a prefix, so callers must inspect the text to tell a reply from an error.
     */
    suspend fun chat(
        baseUrl: String,
        apiKey: String,
        model: String,
        messages: List<Message>
    ): String = withContext(Dispatchers.IO) {
        // 调用前尝试预回收内存
        MemoryGuard.tryReclaim(LiveLiterals.`Float$arg_0$call_tryReclaim$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
        // The finally block runs MemoryGuard.forceGC on every exit path, including the early error
        // return below.
        try {
            // The URL is treated as native only when it contains the first marker and not the
            // second. This one flag picks the URL suffix, the header set, the body shape, the role
            // filter and the response path, so all five must change together.
            val isClaudeNative = baseUrl.contains(LiveLiterals.`String$arg_0$call_contains$cond$val_isClaudeNative$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()) &&
                !baseUrl.contains(LiveLiterals.`String$arg_0$call_contains$$this$call_not$branch$val_isClaudeNative$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())

            val url: String
            val headers = mutableMapOf<String, String>()
            // Older history is dropped before building either body. takeLast returns the whole
            // list when it is shorter than the count, and an empty list gives an empty messages
            // array.
            val lastMessages = messages.takeLast(LiveLiterals.`Int$arg_0$call_takeLast$val_lastMessages$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
            val jsonBody = JSONObject()

            // The two branches differ in URL suffix, header names, one extra body field (an Int
            // here, a Boolean in the else branch) and whether any role is filtered out.
            if (isClaudeNative) {
                url = (baseUrl + LiveLiterals.`String$branch$if$arg_0$call_plus$arg_0$call_url$$$this$call_apply$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                // The key is trimmed because OkHttp rejects header values containing control
                // characters. A pasted key with a trailing newline would otherwise fail in
                // addHeader.
                headers[LiveLiterals.`String$arg_0$call_set$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()] = apiKey.trim()
                headers[LiveLiterals.`String$arg_0$call_set_1$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()] = LiveLiterals.`String$arg_1$call_set_1$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()
                headers[LiveLiterals.`String$arg_0$call_set_2$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()] = LiveLiterals.`String$arg_1$call_set_2$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()

                jsonBody.put(LiveLiterals.`String$arg_0$call_put$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), model)
                jsonBody.put(LiveLiterals.`String$arg_0$call_put_1$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), LiveLiterals.`Int$arg_1$call_put_1$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())

                val msgArray = JSONArray()
                // Messages with this one role are left out of the native messages array. Every
                // other role is sent as is, in its original order.
                for (message in lastMessages.filter { it.role != LiveLiterals.`String$arg_1$call_EQEQ$$this$call_not$fun_$anonymous$$arg_0$call_filter$$$this$call_forEach$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() }) {
                    val msgObj = JSONObject()
                    msgObj.put(LiveLiterals.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), message.role)
                    msgObj.put(LiveLiterals.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_forEach$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), message.content)
                    msgArray.put(msgObj)
                }
                jsonBody.put(LiveLiterals.`String$arg_0$call_put_2$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), msgArray)
            } else {
                // Every URL that is not native gets this shape, whatever else the base URL
                // contains.
                url = (baseUrl + LiveLiterals.`String$else$if$arg_0$call_plus$arg_0$call_url$$$this$call_apply$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                // The key goes after a fixed prefix and is trimmed for the same header-value
                // reason as in the native branch.
                headers[LiveLiterals.`String$arg_0$call_set$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()] = LiveLiterals.`String$0$str$arg_1$call_set$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() + apiKey.trim()
                headers[LiveLiterals.`String$arg_0$call_set_1$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()] = LiveLiterals.`String$arg_1$call_set_1$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()

                jsonBody.put(LiveLiterals.`String$arg_0$call_put$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), model)
                jsonBody.put(LiveLiterals.`String$arg_0$call_put_1$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), LiveLiterals.`Boolean$arg_1$call_put_1$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())

                val msgArray = JSONArray()
                for (message in lastMessages) {
                    val msgObj = JSONObject()
                    msgObj.put(LiveLiterals.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), message.role)
                    msgObj.put(LiveLiterals.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_forEach$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), message.content)
                    msgArray.put(msgObj)
                }
                jsonBody.put(LiveLiterals.`String$arg_0$call_put_2$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), msgArray)
            }

            val jsonString = jsonBody.toString()
            // contentLength is not overridden, so OkHttp sees an unknown length of -1 and sends
            // the body with chunked transfer encoding.
            val body = object : RequestBody() {
                override fun contentType(): MediaType? =
                    LiveLiterals.`String$$$this$call_toMediaType$fun_contentType$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`().toMediaType()

                override fun writeTo(sink: BufferedSink) {
                    // The string is encoded anew on every writeTo call, so a retried request
                    // writes the same bytes again.
                    sink.write(jsonString.toByteArray(Charsets.UTF_8))
                }
            }
            val request = Request.Builder()
                .url(url)
                .apply {
                    // Headers come from a map, so each name is added once. Setting a name twice
                    // above keeps only the last value.
                    headers.forEach { (k, v) -> addHeader(k, v) }
                }
                .post(body)
                .build()

            // execute blocks until the whole response arrives, which is why the function switches
            // to Dispatchers.IO. Connect and read each time out after 30 seconds.
            val response = client.newCall(request).execute()
            // string() reads the body fully and closes it, so the response is released on both the
            // success and the error path. A missing body falls back to a fixed string.
            val responseBody = response.body?.string() ?: LiveLiterals.`String$branch$when$val_body$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()

            if (!response.isSuccessful) {
                // Four status codes map to fixed messages. Any other code builds a message from a
                // field of the JSON error body, falling back to the raw body. A body that is not
                // JSON makes JSONObject throw, and that case ends in the catch below instead.
                val errMsg = when (response.code) {
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() -> LiveLiterals.`String$branch$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_1$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() -> LiveLiterals.`String$branch_1$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_2$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() -> LiveLiterals.`String$branch_2$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_3$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() -> LiveLiterals.`String$branch_3$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()
                    else -> LiveLiterals.`String$0$str$else$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() + response.code + LiveLiterals.`String$2$str$else$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() + JSONObject(responseBody).optString(LiveLiterals.`String$arg_0$call_optString$3$str$else$when$val_errMsg$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), responseBody)
                }
                // Returned inside try, so finally still runs before the string reaches the caller.
                return@withContext LiveLiterals.`String$0$str$branch$if_1$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() + errMsg
            }

            // The get* calls throw when a key or index is missing. A success body of an unexpected
            // shape therefore ends in the catch, not in an empty reply.
            val aiResponse = if (isClaudeNative) {
                JSONObject(responseBody)
                    .getJSONArray(LiveLiterals.`String$arg_0$call_getJSONArray$$this$call_getJSONObject$$this$call_getString$branch$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                    .getJSONObject(LiveLiterals.`Int$arg_0$call_getJSONObject$$this$call_getString$branch$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                    .getString(LiveLiterals.`String$arg_0$call_getString$branch$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
            } else {
                JSONObject(responseBody)
                    .getJSONArray(LiveLiterals.`String$arg_0$call_getJSONArray$$this$call_getJSONObject$$this$call_getJSONObject$$this$call_getString$else$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                    .getJSONObject(LiveLiterals.`Int$arg_0$call_getJSONObject$$this$call_getJSONObject$$this$call_getString$else$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                    .getJSONObject(LiveLiterals.`String$arg_0$call_getJSONObject$$this$call_getString$else$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                    .getString(LiveLiterals.`String$arg_0$call_getString$else$if_2$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
            }
            aiResponse
            } catch (e: Exception) {
                // e.message may be null. String concatenation then appends the text "null".
                LiveLiterals.`String$0$str$catch$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() + e.message
            } finally {
                MemoryGuard.forceGC()
            }
        }


    /**
     * Cold flow: nothing is sent until collection, and every new collect sends the request again.
     * There is no dispatcher switch and execute blocks, so collect this off the main thread or
     * apply flowOn.
     */
    fun chatStream(
        baseUrl: String,
        apiKey: String,
        model: String,
        messages: List<Message>
    ): Flow<String> = flow {
        // 流式入口同样先尝试回收内存
        MemoryGuard.tryReclaim(LiveLiterals.`Float$arg_0$call_tryReclaim$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
        try {
        val isClaudeNative = baseUrl.contains(LiveLiterals.`String$arg_0$call_contains$cond$val_isClaudeNative$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()) &&
            !baseUrl.contains(LiveLiterals.`String$arg_0$call_contains$$this$call_not$branch$val_isClaudeNative$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())

        val url: String
        val headers = mutableMapOf<String, String>()
        // Same history cap as chat.
        val lastMessages = messages.takeLast(LiveLiterals.`Int$arg_0$call_takeLast$val_lastMessages$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
        val jsonBody = JSONObject()

        if (isClaudeNative) {
            url = (baseUrl + LiveLiterals.`String$branch$if$arg_0$call_plus$arg_0$call_url$$$this$call_apply$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
            headers[LiveLiterals.`String$arg_0$call_set$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()] = apiKey.trim()
            headers[LiveLiterals.`String$arg_0$call_set_1$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()] = LiveLiterals.`String$arg_1$call_set_1$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
            headers[LiveLiterals.`String$arg_0$call_set_2$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()] = LiveLiterals.`String$arg_1$call_set_2$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()

            jsonBody.put(LiveLiterals.`String$arg_0$call_put$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), model)
            jsonBody.put(LiveLiterals.`String$arg_0$call_put_1$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), LiveLiterals.`Int$arg_1$call_put_1$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
            // The native streaming body carries one more Boolean field than the native body in
            // chat.
            jsonBody.put(LiveLiterals.`String$arg_0$call_put_2$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), LiveLiterals.`Boolean$arg_1$call_put_2$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())

            val msgArray = JSONArray()
            for (message in lastMessages.filter { it.role != LiveLiterals.`String$arg_1$call_EQEQ$$this$call_not$fun_$anonymous$$arg_0$call_filter$$$this$call_forEach$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() }) {
                val msgObj = JSONObject()
                msgObj.put(LiveLiterals.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), message.role)
                msgObj.put(LiveLiterals.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_forEach$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), message.content)
                msgArray.put(msgObj)
            }
            jsonBody.put(LiveLiterals.`String$arg_0$call_put_3$branch$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), msgArray)
        } else {
            url = (baseUrl + LiveLiterals.`String$else$if$arg_0$call_plus$arg_0$call_url$$$this$call_apply$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
            headers[LiveLiterals.`String$arg_0$call_set$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()] = LiveLiterals.`String$0$str$arg_1$call_set$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() + apiKey.trim()
            headers[LiveLiterals.`String$arg_0$call_set_1$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()] = LiveLiterals.`String$arg_1$call_set_1$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()

            jsonBody.put(LiveLiterals.`String$arg_0$call_put$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), model)
            jsonBody.put(LiveLiterals.`String$arg_0$call_put_1$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), LiveLiterals.`Boolean$arg_1$call_put_1$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())

            val msgArray = JSONArray()
            for (message in lastMessages) {
                val msgObj = JSONObject()
                msgObj.put(LiveLiterals.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_forEach$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), message.role)
                msgObj.put(LiveLiterals.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_forEach$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), message.content)
                msgArray.put(msgObj)
            }
            jsonBody.put(LiveLiterals.`String$arg_0$call_put_2$else$if$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), msgArray)
        }

        val jsonBodyString = jsonBody.toString()

        // 请求体分块写入 sink，每写满一定字节数 flush 一次
        val requestBody = object : RequestBody() {
            override fun contentType(): MediaType? =
                LiveLiterals.`String$$$this$call_toMediaType$fun_contentType$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`().toMediaType()

            // Writes the body in slices instead of one write, flushing the sink at fixed byte
            // intervals.
            override fun writeTo(sink: BufferedSink) {
                val bytes = jsonBodyString.toByteArray(Charsets.UTF_8)
                var offset = LiveLiterals.`Int$val_offset$fun_writeTo$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                val chunkSize = LiveLiterals.`Int$val_chunkSize$fun_writeTo$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                // The loop ends only if chunkSize is positive. With zero, length stays 0 and
                // offset never moves.
                while (offset < bytes.size) {
                    val length = minOf(chunkSize, bytes.size - offset)
                    sink.write(bytes, offset, length)
                    offset += length
                    // The flush fires only when offset lands exactly on a multiple of the product,
                    // so chunkSize should divide that product or some flushes are skipped. Bytes
                    // after the last such multiple are not flushed here.
                    if (offset % (LiveLiterals.`Int$$this$call_times$arg_0$call_rem$arg_0$call_EQEQ$cond$if$body$loop$fun_writeTo$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() * LiveLiterals.`Int$arg_0$call_times$arg_0$call_rem$arg_0$call_EQEQ$cond$if$body$loop$fun_writeTo$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()) == LiveLiterals.`Int$arg_1$call_EQEQ$cond$if$body$loop$fun_writeTo$class_$no_name_provided$$val_requestBody$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()) sink.flush()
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
                // The body is read only on failure. On success it is streamed below. use closes
                // the response on both paths.
                val responseBody = response.body?.string() ?: LiveLiterals.`String$branch$when$val_body$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                val errMsg = when (response.code) {
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() -> LiveLiterals.`String$branch$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_1$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() -> LiveLiterals.`String$branch_1$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_2$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() -> LiveLiterals.`String$branch_2$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_3$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() -> LiveLiterals.`String$branch_3$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                    else -> LiveLiterals.`String$0$str$else$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() + response.code + LiveLiterals.`String$2$str$else$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() + JSONObject(responseBody).optString(LiveLiterals.`String$arg_0$call_optString$3$str$else$when$val_errMsg$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), responseBody)
                }
                // The error is emitted as a normal item, so collectors receive it the same way as
                // reply text.
                emit(LiveLiterals.`String$0$str$arg_0$call_emit$branch$if$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() + errMsg)
                // Ends the flow after the single error item. use closes the response and finally
                // still runs.
                return@flow
            }
            
            // A null body or source skips reading entirely, and the flow completes with no items.
            response.body?.source()?.use { source ->
                while (!source.exhausted()) {
                    // readUtf8Line returns null only at the end of the stream, so break is just a
                    // guard here.
                    val line = source.readUtf8Line() ?: break
                    // Lines without the prefix are ignored, including the blank separator lines
                    // between events.
                    if (line.startsWith(LiveLiterals.`String$arg_0$call_startsWith$$this$call_not$cond$if$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())) {
                        // This runs outside the inner try. If the offset exceeds a matching line's
                        // length, substring throws and the outer catch ends the whole stream.
                        val data = line.substring(LiveLiterals.`Int$arg_0$call_substring$val_data$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                        // The sentinel stops reading even if more bytes follow. The response is
                        // still closed by use.
                        if (data == LiveLiterals.`String$arg_1$call_EQEQ$cond$if_1$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()) break
                        
                        // Only JSON parsing and extraction are guarded here, so one bad chunk is
                        // skipped without ending the stream. What emit throws goes on to the
                        // collector.
                        try {
                            val json = JSONObject(data)
                            val content = if (isClaudeNative) {
                                // optString never returns null, so the elvis fallback to the
                                // second object is reached only when the array or its element is
                                // missing.
                                json.optJSONArray(LiveLiterals.`String$arg_0$call_optJSONArray$val_tmp1_safe_receiver$val_tmp2_safe_receiver$val_tmp4_elvis_lhs$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                                    ?.optJSONObject(LiveLiterals.`Int$arg_0$call_optJSONObject$else$when$val_tmp2_safe_receiver$val_tmp4_elvis_lhs$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                                    ?.optString(
                                        LiveLiterals.`String$arg_0$call_optString$else$when$val_tmp4_elvis_lhs$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(),
                                        LiveLiterals.`String$arg_1$call_optString$else$when$val_tmp4_elvis_lhs$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                                    ) ?: json.optJSONObject(LiveLiterals.`String$arg_0$call_optJSONObject$val_tmp3_safe_receiver$branch$when$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())?.optString(
                                    LiveLiterals.`String$arg_0$call_optString$else$when$branch$when$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), LiveLiterals.`String$arg_1$call_optString$else$when$branch$when$branch$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`()
                                )
                            } else {
                                // Any missing level yields null, and that chunk emits nothing.
                                json.optJSONArray(LiveLiterals.`String$arg_0$call_optJSONArray$val_tmp5_safe_receiver$val_tmp6_safe_receiver$val_tmp7_safe_receiver$else$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                                    ?.optJSONObject(LiveLiterals.`Int$arg_0$call_optJSONObject$else$when$val_tmp6_safe_receiver$val_tmp7_safe_receiver$else$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                                    ?.optJSONObject(LiveLiterals.`String$arg_0$call_optJSONObject$else$when$val_tmp7_safe_receiver$else$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                                    ?.optString(LiveLiterals.`String$arg_0$call_optString$else$when$else$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`(), LiveLiterals.`String$arg_1$call_optString$else$when$else$if$val_delta$try$body$loop$fun_$anonymous$$arg_0$call_use$else$when$fun_$anonymous$$arg_0$call_use$try$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`())
                            }
                            // Null and empty deltas are dropped, so collectors never receive empty
                            // strings.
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
            // Covers request building, execute and the substring failure. The error ends the flow
            // as one more emitted string.
            emit(LiveLiterals.`String$0$str$arg_0$call_emit$catch$fun_$anonymous$$arg_0$call_flow$fun_chatStream$class_AiService`() + e.message)
        } finally {
            // Runs after normal completion, the error return and the catch.
            MemoryGuard.forceGC()
        }
    }

    /**
     * An empty list means no models, an HTTP error, a malformed body or a network failure. Callers
     * cannot tell these apart.
     */
    suspend fun fetchModels(baseUrl: String, apiKey: String): List<String> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(baseUrl + LiveLiterals.`String$1$str$arg_0$call_url$$this$call_addHeader$$this$call_get$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`())
                .addHeader(LiveLiterals.`String$arg_0$call_addHeader$$this$call_get$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`(), LiveLiterals.`String$0$str$arg_1$call_addHeader$$this$call_get$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`() + apiKey.trim())
                .get()
                .build()
            
            val response = client.newCall(request).execute()
            // Read before the status check so the body is consumed and closed on every path.
            val responseBody = response.body?.string() ?: LiveLiterals.`String$branch$when$val_body$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`()
            
            // Any non-2xx status returns an empty list, with no message.
            if (!response.isSuccessful) return@withContext emptyList()
            
            val jsonObj = JSONObject(responseBody)
            // Every entry must be an object holding the string field. A single malformed entry
            // throws and empties the whole result, not just that entry.
            val data = jsonObj.getJSONArray(LiveLiterals.`String$arg_0$call_getJSONArray$val_data$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`())
            (LiveLiterals.`Int$$$this$call_until$$$this$call_map$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`() until data.length()).map { data.getJSONObject(it).getString(LiveLiterals.`String$arg_0$call_getString$fun_$anonymous$$arg_0$call_map$try$fun_$anonymous$$arg_1$call_withContext$fun_fetchModels$class_AiService`()) }
        } catch (e: Exception) {
            // Also reached on timeouts and unknown hosts.
            emptyList()
        }
    }

    /**
     * Sends one minimal chat request and reports Success for any 2xx status. Failures are returned
     * as Failure values and never thrown.
     */
    suspend fun testConnection(baseUrl: String, apiKey: String, model: String): ConnectivityResult = withContext(Dispatchers.IO) {
        // Built on every call with its own timeouts, so a probe does not wait as long as the
        // shared client and shares no pool with it.
        val testClient = OkHttpClient.Builder()
            .connectTimeout(LiveLiterals.`Long$arg_0$call_connectTimeout$$this$call_readTimeout$$this$call_build$val_testClient$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), TimeUnit.SECONDS)
            .readTimeout(LiveLiterals.`Long$arg_0$call_readTimeout$$this$call_build$val_testClient$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), TimeUnit.SECONDS)
            .build()
            
        try {
            // Every endpoint is probed with the same body shape, which both styles accept: one
            // fixed message, an Int field and a Boolean field.
            val jsonBody = JSONObject().apply {
                put(LiveLiterals.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), model)
                put(LiveLiterals.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), JSONArray(listOf(JSONObject().apply { put(LiveLiterals.`String$arg_0$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_listOf$arg_1$call_put_1$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), LiveLiterals.`String$arg_1$call_put$fun_$anonymous$$arg_0$call_apply$arg_0$call_listOf$arg_1$call_put_1$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()); put(LiveLiterals.`String$arg_0$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_listOf$arg_1$call_put_1$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), LiveLiterals.`String$arg_1$call_put_1$fun_$anonymous$$arg_0$call_apply$arg_0$call_listOf$arg_1$call_put_1$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()) })))
                put(LiveLiterals.`String$arg_0$call_put_2$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), LiveLiterals.`Int$arg_1$call_put_2$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`())
                put(LiveLiterals.`String$arg_0$call_put_3$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), LiveLiterals.`Boolean$arg_1$call_put_3$fun_$anonymous$$arg_0$call_apply$$this$call_toString$val_json$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`())
            }.toString()

            // The URL suffix and key headers follow the endpoint style, as in chat.
            val isClaudeNative = baseUrl.contains(LiveLiterals.`String$arg_0$call_contains$cond$val_isClaudeNative$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`()) &&
                !baseUrl.contains(LiveLiterals.`String$arg_0$call_contains$$this$call_not$branch$val_isClaudeNative$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
            val request = Request.Builder()
                .url(baseUrl + if (isClaudeNative) LiveLiterals.`String$branch$if$arg_0$call_plus$arg_0$call_url$$$this$call_apply$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`() else LiveLiterals.`String$1$str$arg_0$call_url$$this$call_addHeader$$this$call_addHeader$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`())
                .apply {
                    if (isClaudeNative) {
                        addHeader(LiveLiterals.`String$arg_0$call_set$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), apiKey.trim())
                        addHeader(LiveLiterals.`String$arg_0$call_set_1$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`(), LiveLiterals.`String$arg_1$call_set_1$branch$if$try$fun_$anonymous$$arg_1$call_withContext$fun_chat$class_AiService`())
                    } else {
                        addHeader(LiveLiterals.`String$arg_0$call_addHeader$$this$call_addHeader$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), LiveLiterals.`String$0$str$arg_1$call_addHeader$$this$call_addHeader$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() + apiKey.trim())
                    }
                }
                .addHeader(LiveLiterals.`String$arg_0$call_addHeader$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), LiveLiterals.`String$arg_1$call_addHeader$$this$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`())
                .post(jsonBody.toString().toRequestBody(LiveLiterals.`String$$$this$call_toMediaType$arg_0$call_toRequestBody$arg_0$call_post$$this$call_build$val_request$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`().toMediaType()))
                .build()
            
            // Unlike the chat bodies, toRequestBody gives a known content length, so no chunked
            // encoding is used.
            val response = testClient.newCall(request).execute()
            val responseBody = response.body?.string() ?: LiveLiterals.`String$branch$when$val_body$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()
            
            if (response.isSuccessful) {
                ConnectivityResult.Success
            } else {
                // Same mapping as chat. A non-JSON error body makes JSONObject throw, which lands
                // in the general Exception catch.
                val errorMsg = when (response.code) {
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() -> LiveLiterals.`String$branch$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_1$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() -> LiveLiterals.`String$branch_1$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_2$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() -> LiveLiterals.`String$branch_2$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()
                    LiveLiterals.`Int$arg_1$call_EQEQ$cond_3$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() -> LiveLiterals.`String$branch_3$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`()
                    else -> LiveLiterals.`String$0$str$else$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() + response.code + LiveLiterals.`String$2$str$else$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() + JSONObject(responseBody).optString(LiveLiterals.`String$arg_0$call_optString$3$str$else$when$val_errorMsg$else$if$try$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`(), responseBody)
                }
                ConnectivityResult.Failure(errorMsg)
            }
        } catch (e: SocketTimeoutException) {
            // The specific catches must stay above the general Exception catch. Otherwise timeouts
            // and unknown hosts would get the generic message.
            ConnectivityResult.Failure(LiveLiterals.`String$arg_0$call_$init$$catch$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`())
        } catch (e: UnknownHostException) {
            // A base URL whose host does not resolve ends here before any request is sent.
            ConnectivityResult.Failure(LiveLiterals.`String$arg_0$call_$init$$catch_1$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`())
        } catch (e: Exception) {
            // e.message may be null, which appends the text "null".
            ConnectivityResult.Failure(LiveLiterals.`String$0$str$arg_0$call_$init$$catch_2$fun_$anonymous$$arg_1$call_withContext$fun_testConnection$class_AiService`() + e.message)
        }
    }
}
