/*
 * Drives MainActivity under Robolectric through a Compose test rule against a shared HTTP server
 * from startStub, seeding preferences through launchMain before start. UI tests type and send
 * messages, then check toasts, rendered replies, error text, the dialog for deleting messages and
 * the stored model choice. Two tests call AiService, SearchService and sendChatMessage directly,
 * one of them with a local HttpServer whose handlers write hand-built event-stream bodies.
 */
package com.example.aiagent

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        // Started on first use and shared by every test of the class.
        val stub by lazy { startStub("test-key") }
    }

    /**
     * Seeds provider p1 with models m1 and m2; seed runs last, so it can add keys or override
     * these.
     */
    private fun launch(key: String = "test-key", active: String? = "m1", seed: (MutablePreferences) -> Unit = {}) = compose.launchMain {
        val models = listOf("m1" to "stub-chat", "m2" to "stub-mini").map { (id, name) ->
            JSONObject().put("id", id).put("name", name).put("status", "UNKNOWN").put("errorMessage", "")
        }
        it[Keys.CUSTOM_PROVIDERS_JSON] = JSONArray().put(
            JSONObject().put("id", "p1").put("name", "Stub").put("baseUrl", "$stub/v1").put("apiKey", key).put("models", JSONArray(models)),
        ).toString()
        // With null the key stays unset and the app starts with no active model.
        if (active != null) it[Keys.ACTIVE_MODEL_ID] = active
        seed(it)
    }

    private fun send(text: String) {
        compose.onNodeWithText("输入消息").performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /**
     * Ends as soon as any node holds the text as a substring, or fails after 20 seconds.
     */
    private fun waitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun blankAndModellessSendsAreRefusedAndTheFilteredMenuPicksTheModel() {
        launch(active = null)
        // A send with an empty field shows no toast, while a send with text but no model does.
        compose.onNodeWithText("发送").performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        send("hi")
        assertEquals("请先在设置中选择模型", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("选择模型").performClick()
        // Upper-case input that still matches stub-mini shows the filter ignores case.
        compose.onNodeWithText("搜索模型").performTextInput("MINI")
        compose.onNodeWithText("Stub / stub-chat").assertDoesNotExist()
        compose.onNodeWithText("Stub / stub-mini").performClick()
        compose.onNodeWithText("Stub / stub-mini").assertExists()
        // Polled because the choice is written to DataStore asynchronously.
        compose.waitUntil(5_000) { runBlocking { DataStoreManager(appContext()).loadActiveModelId() } == "m2" }
    }

    @Test
    fun twoMessagesGetTwoStreamedRepliesRenderedAsMarkdown() {
        launch()
        compose.onNodeWithText("Stub / stub-chat").assertExists()
        send("hello")
        // The count in the reply grows from 2 to 3 on the second send, since the second request
        // carries more history.
        waitText("received 2 messages")
        // Marks are gone, the bold name keeps its style and the bullet item gets its dot.
        val reply = compose.onNodeWithText("Stub reply", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first()
        assertTrue(reply.text, reply.contains("Model stub-chat received") && reply.contains("• "))
        assertTrue(reply.spanStyles.any { it.item.fontWeight == FontWeight.Bold && reply.substring(it.start, it.end) == "stub-chat" })
        compose.onAllNodesWithText("##", substring = true).assertCountEquals(0)
        compose.onAllNodesWithText("**", substring = true).assertCountEquals(0)
        waitText("发送")
        send("again")
        waitText("received 3 messages")
    }

    @Test
    fun webSearchPutsTheResultPageIntoTheRequest() {
        launch { it[Keys.SEARCH_ENGINE] = "stub"; it[Keys.SEARCH_ENGINE_URL] = "$stub/s?q=" }
        compose.onNodeWithText("联网搜索").performClick()
        send("Kotlin coroutines")
        waitText("Coroutines let Kotlin code suspend")
    }

    @Test
    fun aWrongKeyShowsThe401MessageInTheReply() {
        launch(key = "wrong-key")
        send("hi")
        waitText("错误: API 密钥无效或已过期 (401)")
    }

    @Test
    fun manageDialogDeletesTheOldestClearsAllAndCloses() {
        // Twelve turns msg1 to msg12 under a key that Keys does not list; deleting ten leaves
        // msg11 and msg12.
        val history = JSONArray((1..12).map { JSONObject().put("role", "user").put("content", "msg$it") }).toString()
        launch { it[stringPreferencesKey("chat_history")] = history }
        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("删除最早的 10 条消息").performClick()
        assertEquals("已删除 10 条旧消息", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("msg10").assertDoesNotExist()
        compose.onNodeWithText("msg12").assertExists()

        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("清空所有消息").performClick()
        assertEquals("已清空所有消息", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("msg12").assertDoesNotExist()

        compose.onNodeWithText("管理").performClick()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("管理消息").assertDoesNotExist()
    }

    @Test
    fun aiServiceMaps401SkipsABadChunkAndStreamsFromAnthropic() = runBlocking {
        val msgs = listOf(Message("user", "hi"))
        assertEquals("错误: API 密钥无效或已过期 (401)", AiService.chat("$stub/v1", "wrong-key", "m", msgs))

        // The stub answers /messages only with the key in x-api-key, and streams text deltas.
        val anthropic = AiService.chatStream("$stub/anthropic/v1", "test-key", "claude", msgs).toList().joinToString("")
        assertTrue(anthropic, anthropic.startsWith("## Stub reply\n\nModel **claude** received 1 messages"))

        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.requestBody.readAllBytes()
            val delta = { s: String -> "data: {\"choices\":[{\"delta\":{\"content\":\"$s\"}}]}\n\n" }
            // The malformed event sits between two good ones; the expected [a, b] shows it is
            // skipped and reading goes on.
            val body = (delta("a") + "data: {broken\n\n" + delta("b") + "data: [DONE]\n\n").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // Sends one delta, then holds the rest back until the test lets it go.
        val rest = CountDownLatch(1)
        server.createContext("/slow") { ex ->
            ex.requestBody.readAllBytes()
            // Length 0 makes the response chunked, so the client cannot know where the body ends.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write("data: {\"choices\":[{\"delta\":{\"content\":\"a\"}}]}\n\n".toByteArray())
            ex.responseBody.flush()
            rest.await(10, TimeUnit.SECONDS)
            // runCatching because the client may already have closed the connection.
            runCatching { ex.responseBody.use { it.write("data: [DONE]\n\n".toByteArray()) } }
        }
        server.start()
        try {
            assertEquals(listOf("a", "b"), AiService.chatStream("http://127.0.0.1:${server.address.port}/v1", "k", "m", msgs).toList())
            // A collector that stops after the first chunk ends the reading at once.
            val start = System.nanoTime()
            // first() stops collecting after one item; the 5-second bound lies under the handler's
            // 10-second wait, so passing shows the reader did not wait for the server.
            assertEquals("a", AiService.chatStream("http://127.0.0.1:${server.address.port}/slow/v1", "k", "m", msgs).first())
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5))
        } finally {
            // Releases the waiting handler before the server stops.
            rest.countDown()
            server.stop(0)
        }
    }

    @Test
    fun searchFailuresFallBackToThePlainQuestion() = runBlocking {
        // An unreachable address gives the failure marker instead of an exception.
        assertTrue(SearchService.search("kotlin", "http://127.0.0.1:1/s?q=").contains("搜索失败"))
        // The server's page for this query has no text, so the no-results marker comes back.
        assertEquals("未找到相关结果", SearchService.search("zzz qqq", "$stub/s?q="))

        val model = ModelConfig("m1", "stub-chat")
        val provider = ProviderConfig("p1", "Stub", "$stub/v1", "test-key", mutableListOf(model))
        val messages = mutableListOf(Message("user", "zzz qqq"))
        val loading = mutableStateOf(true)
        // The messages list already holds the user turn; the reply is appended to it, and loading
        // must end false.
        sendChatMessage("zzz qqq", "$stub/s?q=", messages, provider, model, mutableStateOf(true), loading)
        val reply = messages.last().content
        assertTrue(reply, reply.contains("received 2 messages") && reply.contains("> zzz qqq\n"))
        assertFalse(loading.value)
    }
}
