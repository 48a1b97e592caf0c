package com.ixlavio.cleos.ai

import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.IncomingCallEntity
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Voice calls through the real container: a private call round and an incoming call's end. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /** WorkManager, which the app's startup provider initializes on a device (the container's Later schedules through it). */
    @Before
    fun startWorkManager() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        androidx.startup.AppInitializer.getInstance(context).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

    /** A companion on the stand-in, with speech-to-text and speech there too; its conversation. */
    private suspend fun conversation(): Long {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        c.settings.update { it.copy(voiceBaseUrl = base, voiceModel = "stand-in-stt", speechEngine = "api", speechBaseUrl = base, speechModel = "stand-in-voice") }
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, incomingCallsEnabled = true, freeTopicEnabled = true, freeTopicQuietOn = false, replyWaitSeconds = 1))
        return c.chat.newConversation(ta)
    }

    private val mic = SpeakingMic()

    private suspend fun until(what: suspend () -> Boolean) = withTimeout(30_000) { while (!what()) delay(50) }

    @Test
    fun spokenTurnIsTranscribedAnsweredAloudAndHangUpClearsTheCall() = runBlocking {
        val conv = conversation()
        mic.install()
        assertTrue(c.calls.start(conv))
        until { c.calls.state.value?.phase == CallPhase.Listening }
        assertTrue(c.calls.state.value!!.answeredAt != null)
        mic.speak()
        until { c.db.messages().forFavorite(conv).count { it.role == "assistant" } >= 2 }
        val lines = c.db.messages().forFavorite(conv).filter { it.call != null }
        val heard = lines.single { it.role == "user" }.content
        assertTrue(heard, heard.startsWith("我说了"))
        assertEquals("听到你说「$heard」了。", lines.last().content)
        assertTrue(c.calls.state.value!!.captions.any { it.user && it.text == heard })

        c.calls.hangUp()
        until { c.calls.state.value == null }
        val record = CallRecords.decode(c.db.messages().get(lines.first().call!!)!!.content)!!
        assertEquals("answered", record.outcome)
        assertTrue(record.talkedMs!! > 0)
    }

    @Test
    fun ringingInvitationExpiresAsMissedAndAnAnsweredOneOpensTheCall() = runBlocking {
        val conv = conversation()
        val ta = c.db.companions().get(c.db.conversations().get(conv)!!.companionId)!!
        val now = System.currentTimeMillis()
        suspend fun invite(id: String, expiresAt: Long): IncomingCallEntity {
            val record = c.db.messages().insert(com.ixlavio.cleos.data.db.MessageEntity(conversationId = conv, role = "call",
                content = CallRecords.encode(com.ixlavio.cleos.data.CallRecord(incoming = true, outcome = "ringing")), createdAt = now))
            return IncomingCallEntity(id, ta.id, ta.createdAt, conv, c.db.conversations().get(conv)!!.createdAt,
                now - 1_000, expiresAt, "想你了", record).also { c.db.incomingCalls().insert(it) }
        }
        // Not yet over: expiry leaves it ringing; over: it ends as missed.
        val late = invite("late", now + 60_000)
        c.incomingCalls.expire("late")
        assertEquals("ringing", c.db.incomingCalls().get("late")!!.status)
        c.incomingCalls.dismiss("late")
        val gone = invite("gone", now - 1)
        c.incomingCalls.expire("gone")
        assertEquals("missed", c.db.incomingCalls().get("gone")!!.status)
        assertEquals("missed", CallRecords.decode(c.db.messages().get(gone.recordId!!)!!.content)!!.outcome)
        assertNull(c.incomingCalls.pending.value?.takeIf { it.invitation.id == "gone" })
        assertEquals("declined", c.db.incomingCalls().get(late.id)!!.status)

        invite("now", now + 60_000)
        until { c.incomingCalls.pending.value?.invitation?.id == "now" }
        c.incomingCalls.accept("now")
        assertEquals(conv, c.calls.state.value!!.conversationId)
        assertTrue(c.calls.state.value!!.incoming)
        until { c.db.incomingCalls().get("now")!!.status == "answered" }
        c.calls.hangUp()
        until { c.calls.state.value == null }
    }

    @Test
    fun requestCallToolPlacesARingingInvitation() = runBlocking {
        val conv = conversation()
        c.chat.send(conv, "给我打电话吧 request_call")
        until { c.incomingCalls.pending.value != null }
        val invitation = c.incomingCalls.pending.value!!.invitation
        assertEquals(conv, invitation.conversationId)
        assertEquals(IncomingCallRules.RING_MS, invitation.expiresAt - invitation.createdAt)
        until { c.db.messages().forFavorite(conv).any { it.role == "tool" && it.content == IncomingCallRules.INVITED } }
    }

    @Test
    fun voiceMessageIsTranscribedAndSendVoiceRepliesStoreClips() = runBlocking {
        val conv = conversation()
        // A second of voice from the user: its transcript becomes the message's text.
        val pcm = java.nio.ByteBuffer.allocate(32_000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        repeat(16_000) { pcm.putShort((3000 * sin(it * 0.12)).toInt().toShort()) }
        val clip = com.ixlavio.cleos.data.MessageAudio("voice-in.wav", 1_000)
        c.images.file(clip.file).writeBytes(Voice.wavHeader(32_000) + pcm.array())
        val id = c.db.messages().insert(com.ixlavio.cleos.data.db.MessageEntity(conversationId = conv, role = "user", content = "",
            createdAt = 1, audio = com.ixlavio.cleos.data.MessageAudios.encode(clip)))
        assertTrue(c.chat.transcribe(id, clip))
        assertTrue(c.db.messages().get(id)!!.content.startsWith("我说了1.0秒的话"))

        // One-to-one: send_voice stores a voice message in the companion's voice.
        c.chat.send(conv, "send_voice 说晚安")
        until { c.db.messages().forFavorite(conv).any { it.role == "assistant" && it.audio != null } }
        val voice = com.ixlavio.cleos.data.MessageAudios.decode(c.db.messages().forFavorite(conv).first { it.audio != null && it.role == "assistant" }.audio)!!
        assertTrue(voice.ms > 0 && c.images.file(voice.file).isFile)

        // A group: the member's send_voice reply carries its clip and the spoken words.
        val ta = c.db.conversations().get(conv)!!.companionId
        val other = c.db.companions().insert(c.db.companions().get(ta)!!.copy(id = 0, name = "Mira"))
        val group = c.groupChat.create("两人", listOf(ta, other))
        c.groupChat.send(group, "send_voice 说早安", emptyList(), c.groupChat.generation.value)
        until { group !in c.groupChat.working.value }
        val reply = c.db.groups().history(group, Long.MAX_VALUE, 10).first { it.speakerId == ta }
        val spoken = GroupSpeechRules.clip(reply)!!
        assertTrue(reply.content.startsWith(spoken.text) && c.images.file(spoken.file).isFile)
    }
}
