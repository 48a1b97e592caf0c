package com.ixlavio.cleos.ui.chat

import androidx.test.core.app.ApplicationProvider
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import org.junit.Before
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.GroupVoiceRules
import com.ixlavio.cleos.ai.MicSource
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.PickedSticker
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The group composer's voice draft and sticker drawer, through the container. */
@RunWith(RobolectricTestRunner::class)
class GroupDraftsTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container
    private val base = "http://127.0.0.1:${StandIn.port}/v1"

    // What the manifest's startup provider does when the app starts (the group chat's tools reach `later`).
    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private suspend fun group(): Long {
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ids = listOf("Cleo", "Mira").map { c.db.companions().insert(CompanionEntity(name = it, apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0)) }
        return c.groupChat.create("周末", ids)
    }

    private suspend fun settle(id: Long) = withTimeout(30_000) { while (id in c.groupChat.working.value) delay(50) }

    /** One second of a loud tone, then the microphone ends. */
    private class FedMic : MicSource {
        var frames = 0
        override fun open() = true
        override fun read(buffer: ShortArray): Int {
            if (frames++ == 50) return -1
            for (i in buffer.indices) buffer[i] = if (i % 8 < 4) 9000 else -9000
            return buffer.size
        }
        override fun close() {}
    }

    @Test
    fun recordedClipIsTranscribedIntoTheDraftAndSentAsVoice() = runBlocking {
        val id = group()
        c.settings.update { it.copy(voiceBaseUrl = base, voiceModel = "stand-in-asr") }
        val name = GroupVoiceRules.prefix(id) + "clip.wav"
        val recorder = VoiceRecorder({ FedMic() })
        assertTrue(recorder.start(c.images.file(name)))
        withTimeout(5_000) { while (c.images.file(name).length() < 32_044) delay(20) }
        assertEquals(1000L, recorder.stop())

        c.groupChat.saveVoice(id, MessageAudio(name, 1000), c.groupChat.generation.value)
        val draft = GroupVoiceRules.draft(c.db.groups().group(id)!!.draftAudio, id)!!
        assertNull(draft.error)
        assertTrue(draft.text.isNotBlank())

        c.groupChat.send(id, "", emptyList(), c.groupChat.generation.value)
        settle(id)
        val rows = c.db.groups().history(id, Long.MAX_VALUE, 10).reversed()
        assertEquals(draft.text, rows.first().content)
        assertEquals(name, MessageAudios.decode(rows.first().audio)!!.file)
        assertEquals(listOf("user", "assistant", "assistant"), rows.map { it.role })
        assertNull(c.db.groups().group(id)!!.draftAudio)
    }

    @Test
    fun stickerIsNamedOnceSentAsItsTokenAndDeletedWithItsFile() = runBlocking {
        val id = group()
        val file = c.images.file("sticker-test.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val other = c.images.file("sticker-other.png").apply { writeBytes(byteArrayOf(4)) }
        assertNull(c.stickers.add(PickedSticker(file, 64, 64, false), "开心", "笑出声"))
        assertNull(c.stickers.add(PickedSticker(other, 64, 64, false), "困", "打哈欠"))
        // A second sticker may not take a name in use: tokens find stickers by name.
        assertNotNull(c.stickers.add(PickedSticker(other, 64, 64, false), " 开心 ", ""))
        val happy = c.stickers.all.first().single { it.name == "开心" }
        // The newest comes first until another is used.
        assertEquals(listOf("困", "开心"), c.stickers.all.first().map { it.name })
        delay(2)
        c.stickers.recordUsed(happy)
        assertEquals(listOf("开心", "困"), c.stickers.all.first().map { it.name })

        c.groupChat.sendSticker(id, happy.id, emptyList(), c.groupChat.generation.value)
        settle(id)
        assertEquals("[[sticker:开心]]", c.db.groups().history(id, Long.MAX_VALUE, 10).last().content)

        c.stickers.delete(happy.id)
        assertFalse(file.exists())
        assertEquals(listOf("困"), c.stickers.all.first().map { it.name })
    }
}
