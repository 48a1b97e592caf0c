package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.FavoriteContent
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The chat row's read-aloud and favourite actions, through the container to the stand-in and the database. */
@RunWith(RobolectricTestRunner::class)
class ChatPlaybackTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container
    private val base = "http://127.0.0.1:${StandIn.port}/v1"

    /** A companion and its conversation with one message of [text]. */
    private fun chat(text: String): Pair<Long, MessageEntity> = runBlocking {
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
        val conv = c.db.conversations().insert(ConversationEntity(title = "新对话", createdAt = 1, updatedAt = 1, companionId = ta))
        val m = MessageEntity(conversationId = conv, role = "assistant", content = text, createdAt = 2)
        ta to m.copy(id = c.db.messages().insert(m))
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    @Test
    fun readAloudSynthesizesEachPieceAndPlaysThemInOrder() {
        val text = "你好。今天怎么样？我很好"
        val (ta, message) = chat(text)
        val settings = runBlocking {
            c.settings.update { it.copy(speechEngine = "api", speechBaseUrl = base, speechModel = "stand-in-voice") }
            c.settings.settings.first()
        }
        val played = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(200, 0) }
        val playing = mutableStateOf<String?>(null)
        val askRead = mutableStateOf(false)
        val companions = runBlocking { listOf(c.db.companions().get(ta)!!) }
        readAloud(app, message, text, CoroutineScope(Dispatchers.Main), playing, arrayOfNulls<MediaPlayer>(1), arrayOfNulls<Job>(1), c,
            ChatUiState(companionId = ta), companions, settings, askRead) { throw AssertionError(it) }

        assertEquals("read-${message.id}", playing.value)
        idleUntil { playing.value == null }
        assertFalse(askRead.value)
        // Each sentence was synthesized once (the files are the speaker's cache) and they played in order.
        val dir = File(app.cacheDir, "read-aloud")
        val files = runBlocking { listOf("你好。", "今天怎么样？", "我很好").map { c.speaker.reading(settings, it, dir) } }
        assertEquals(3, dir.listFiles()!!.size)
        assertEquals(files.map { DataSource.toDataSource(it.path) }, played)
    }

    @Test
    fun favoriteMessagesStoresOneFavorite() {
        val (_, message) = chat("记得带伞")
        var hint: String? = null
        favoriteMessages(c, listOf(message)) { hint = it }
        idleUntil { hint != null }

        assertEquals("已收藏", hint)
        val saved = runBlocking { c.favorites.all.first() }
        assertEquals(listOf(message.conversationId), saved.map { it.conversationId })
        assertEquals(listOf("记得带伞"), FavoriteContent.decode(saved.single().parts).map { it.text })
    }
}
