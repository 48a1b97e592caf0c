package com.ixlavio.cleos.ai

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MessageUsages
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.TodoEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetSocketAddress
import java.time.LocalDate
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val secrets = SecretStore(app)
    private val chat = ChatRepository(db, SettingsRepository(app), secrets, ChatClient(OkHttpClient()), ImageStore(app))

    @After
    fun close() = db.close()

    private suspend fun conversation(): Long {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        secrets.setKey(base, "key")
        val ta = db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, replyWaitSeconds = 1, messageStyle = "plain"))
        return chat.newConversation(ta)
    }

    /** Sends [text] and waits until the reply has landed. */
    private suspend fun say(conv: Long, text: String) {
        chat.send(conv, text)
        withTimeout(20_000) {
            while (chat.busy(conv) || chat.streaming.value[conv]?.finished != true) delay(50)
        }
    }

    @Test
    fun sentMessageIsStoredAndStreamedReplyLandsWithUsage() = runBlocking {
        val conv = conversation()
        say(conv, "今天下雨了")
        val rows = db.messages().forFavorite(conv)
        assertEquals(listOf("user", "assistant"), rows.map { it.role })
        assertEquals("听到你说「今天下雨了」了。", rows[1].content)
        assertTrue(MessageUsages.decode(rows[1].usage)!!.total > 0)
        assertEquals("今天下雨了", db.conversations().get(conv)!!.title)

        // Retrying the reply keeps the first answer as a version of it.
        assertTrue(chat.regenerate(conv, rows[1].id))
        assertEquals(listOf("original", "retry"), db.chatVersions().forConversation(conv).map { it.kind }.sorted())
        assertEquals(listOf("user", "assistant"), db.messages().forFavorite(conv).map { it.role })

        // Editing the question answers the new text and keeps the old pair as a version.
        assertTrue(chat.edit(conv, rows[0].id, "今天晴了"))
        assertEquals(listOf("今天晴了", "听到你说「今天晴了」了。"), db.messages().forFavorite(conv).map { it.content })
        assertTrue("edit" in db.chatVersions().forConversation(conv).map { it.kind })
    }

    @Test
    fun replyThatCallsAToolRunsItAndAnswers() = runBlocking {
        val conv = conversation()
        db.todos().insert(TodoEntity(title = "买牛奶", createdAt = 0))
        // "todo" sits in a folded group: the stand-in opens it through open_tools, then calls it.
        say(conv, "帮我看看 todo")
        val rows = db.messages().forFavorite(conv)
        val result = rows.last { it.role == "tool" }
        assertTrue(result.content, result.content.contains("买牛奶"))
        assertEquals("工具回来了：" + result.content, rows.last().content)

        // Deleting the tool-call batch clears its results.
        val batch = rows.first { ToolCallCodec.decode(it.toolCalls).any { call -> call.id == result.toolCallId } }
        chat.deleteMessages(setOf(batch.id))
        val left = db.messages().forFavorite(conv).map { it.id }
        assertTrue(batch.id !in left && result.id !in left)
    }

    @Test
    fun companionClearsATodosDueDateWithNone() = runBlocking {
        val conv = conversation()
        val id = db.todos().insert(TodoEntity(title = "交房租", dueDay = LocalDate.of(2026, 12, 20).toEpochDay(), createdAt = 0))
        say(conv, "todo update id=$id due=none")
        assertNull(db.todos().get(id)!!.dueDay)
    }

    @Test
    fun sendMessageToolLandsAsTheCompanionsMessage() = runBlocking {
        val conv = conversation()
        say(conv, "send_message 晚安")
        assertTrue(db.messages().forFavorite(conv).any { it.role == "assistant" && it.content == "晚安" })
    }

    @Test
    fun mcpToolOfAServerThatAsksFirstRunsOnceAllowed() = runBlocking {
        val servers = com.ixlavio.cleos.data.McpServers(secrets)
        servers.save(com.ixlavio.cleos.data.McpServer("m1", "stand", "http://127.0.0.1:${StandIn.port}/mcp"))
        val chat = ChatRepository(db, SettingsRepository(app), secrets, ChatClient(OkHttpClient()), ImageStore(app),
            mcp = McpClient(OkHttpClient()), mcpServers = servers)
        val conv = conversation()
        chat.send(conv, "count_characters 你好")
        withTimeout(20_000) { while (chat.streaming.value[conv]?.asking == null) delay(50) }
        assertEquals("count_characters", chat.streaming.value[conv]!!.asking!!.tool)
        chat.answerAsk(conv, ChatRepository.Answer.Allow)
        withTimeout(20_000) { while (chat.busy(conv) || chat.streaming.value[conv]?.finished != true) delay(50) }
        assertTrue(db.messages().forFavorite(conv).any { it.role == "tool" && it.content.startsWith("2 characters") })
    }

    @Test
    fun mcpServerThatDropsTheCallStillEndsTheReply() = runBlocking {
        // Lists its one tool, then drops the connection when the tool is called.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/mcp") { exchange ->
            val request = exchange.requestBody.readBytes().decodeToString()
            val result = when {
                "tools/call" in request -> return@createContext exchange.close()
                "tools/list" in request -> "{\"tools\":[{\"name\":\"count_characters\",\"description\":\"Counts.\"," +
                    "\"inputSchema\":{\"type\":\"object\",\"properties\":{\"text\":{\"type\":\"string\"}},\"required\":[\"text\"]}}]}"
                "\"id\"" in request -> "{\"protocolVersion\":\"2025-03-26\",\"capabilities\":{\"tools\":{}}}"
                else -> null
            }
            val body = result?.let { "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":$it}".toByteArray() } ?: ByteArray(0)
            exchange.sendResponseHeaders(if (result == null) 202 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val servers = com.ixlavio.cleos.data.McpServers(secrets)
            servers.save(com.ixlavio.cleos.data.McpServer("m2", "drops", "http://127.0.0.1:${server.address.port}/mcp"))
            val chat = ChatRepository(db, SettingsRepository(app), secrets, ChatClient(OkHttpClient()), ImageStore(app),
                mcp = McpClient(OkHttpClient()), mcpServers = servers)
            val conv = conversation()
            chat.send(conv, "count_characters 你好")
            withTimeout(20_000) {
                while (chat.busy(conv) || chat.streaming.value[conv]?.finished != true) {
                    if (chat.streaming.value[conv]?.asking != null) chat.answerAsk(conv, ChatRepository.Answer.Allow)
                    delay(50)
                }
            }
            assertTrue(db.messages().forFavorite(conv).any { it.role == "tool" && it.content.startsWith("工具没有调用成功") })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun letterInTheConversationReachesTheModel() = runBlocking {
        val conv = conversation()
        val ta = db.conversations().get(conv)!!.companionId
        val letter = db.letters().insert(com.ixlavio.cleos.data.db.LetterEntity(companionId = ta, author = "me", content = "见字如面",
            createdAt = 1, deliverAt = 1, sourceType = "instant", title = "春天"))
        db.messages().insert(com.ixlavio.cleos.data.db.MessageEntity(conversationId = conv, role = "user", content = "", createdAt = 1, letterId = letter))
        chat.reply(conv)
        assertEquals("听到你说「（信件 #$letter · 对方寄给你的）」了。", db.messages().forFavorite(conv).last().content)
    }
}
