package com.ixlavio.cleos.ui.feed

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.ui.chat.ChatViewModel
import com.ixlavio.cleos.ai.FeedNews
import com.ixlavio.cleos.ai.FeedNewsSource
import com.ixlavio.cleos.ai.StandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The user's own post through the container's feed: photo, like, comment, delete. */
@RunWith(RobolectricTestRunner::class)
class FeedRepositoryTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    /** A post reaches the companions through the chat, which starts Later: WorkManager as the app starts it. */
    @Before
    fun workManager() {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
    }

    @Test
    fun postWithPhotoIsLikedCommentedAndDeleted() = runBlocking {
        c.images.file("draft.png").writeBytes(byteArrayOf(1, 2, 3))
        val id = c.feed.publish("海边", false, listOf(MessageImage("draft.png", 1, 1)))
        val post = c.feed.posts.first().single()
        val photo = MessageImages.decode(post.images).single().file
        assertEquals("海边", post.content)
        assertTrue(c.images.file(photo).isFile)
        c.feed.like(id)
        c.feed.comment(id, "好看", replyTo = null)
        val after = c.feed.posts.first().single()
        assertTrue(after.liked)
        assertEquals("好看", FeedComments.decode(after.comments).single().content)
        c.feed.delete(id)
        assertTrue(c.feed.posts.first().isEmpty())
        assertFalse(c.images.file(photo).exists())
    }

    @Test
    fun userPostMakesTheCompanionReact() = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, freeTopicQuietOn = false))
        val conversation = c.chat.newConversation(ta)
        c.feed.publish("海边")
        // The reaction is queued a few minutes out; here it comes at once.
        while (c.feedAmbient.pending[ta] == null) delay(20)
        c.feedAmbient.trigger(ta, "在朋友圈发了动态：「海边」")
        assertTrue(c.db.messages().forFavorite(conversation).single().proactive)
        c.feedAmbient.stopAll()
    }

    @Test
    fun sendingInTheChatDropsTheQueuedReaction() {
        val ta = awaitOffMain { c.companions.current() }
        val vm = ChatViewModel(c)
        while (vm.conversationId.value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        awaitOffMain { c.feed.publish("海边"); while (c.feedAmbient.pending[ta.id] == null) delay(20) }
        vm.send("我回来了")
        assertNotNull(awaitOffMain { withTimeoutOrNull(5_000) { while (c.feedAmbient.pending[ta.id] != null) delay(20) } })
    }

    @Test
    fun newsEntryKeepsItsPageLinkAndAnAuthorsNameDoesNotFailTheFeed() = runBlocking {
        val atom = """<?xml version="1.0" encoding="utf-8"?><feed xmlns="http://www.w3.org/2005/Atom"><entry>
            <title>海边新闻</title><link href="https://news.example/a/1"/><link rel="enclosure" href="https://news.example/a/1.jpg"/>
            <author><name>小雨</name></author><updated>2026-12-01T08:00:00Z</updated></entry></feed>""".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/atom") { exchange ->
            exchange.sendResponseHeaders(200, atom.size.toLong())
            exchange.responseBody.use { it.write(atom) }
        }
        server.start()
        try {
            val batch = FeedNews(OkHttpClient()).fetch(listOf(FeedNewsSource("http://127.0.0.1:${server.address.port}/atom", "站")))
            assertEquals(listOf("海边新闻" to "https://news.example/a/1"), batch.items.map { it.title to it.url })
        } finally {
            server.stop(0)
        }
    }
}
