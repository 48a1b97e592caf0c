package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.ai.Voice
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTabStickerVoiceTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    /** The current conversation with a companion on the stand-in, which also transcribes. */
    private fun conversation(): Long = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        c.settings.update { it.copy(voiceBaseUrl = base, voiceModel = "stand-in-stt") }
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
        c.settings.setCurrentCompanion(ta)
        c.chat.newConversation(ta).also { c.settings.setCurrentConversation(it) }
    }

    private fun awaitReply(conv: Long, reply: String) =
        awaitOffMain { withTimeout(30_000) { while (c.db.messages().forFavorite(conv).lastOrNull()?.content != reply) delay(50) } }

    @Test
    fun stickerPickedInTheDrawerIsSentAndAnswered() {
        val conv = conversation()
        runBlocking {
            c.images.file("sticker-cat.png").writeBytes(ByteArray(16))
            c.db.stickers().insert(StickerEntity(name = "猫猫", description = "开心的猫", file = "sticker-cat.png",
                width = 64, height = 64, animated = false, aliases = "", createdAt = 1))
        }
        compose.setContent { CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) } }

        // The drawer button is enabled once the conversation is on screen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("表情包") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("表情包").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("猫猫").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("猫猫").performClick()
        awaitReply(conv, "听到你说「[表情：开心的猫]」了。")
        val sent = runBlocking { c.db.messages().forFavorite(conv) }.first()
        // The message keeps its own copy of the picture.
        val picture = MessageImages.decode(sent.images).single()
        assertEquals(16L, c.images.file(picture.file).length())
    }

    @Test
    fun recordedVoiceIsStoredTranscribedAndAnswered() {
        val conv = conversation()
        val vm = ChatViewModel(c)
        awaitOffMain { withTimeout(10_000) { while (vm.conversationId.value != conv) delay(20) } }
        // A second of silence, as the recorder leaves it.
        val clip = MessageAudio("voice_chat_${conv}_a.wav", 1_000)
        c.images.file(clip.file).writeBytes(Voice.wavHeader(32_000) + ByteArray(32_000))
        vm.sendVoice(clip)
        awaitReply(conv, "听到你说「我说了1.0秒的话，其中0.0秒有声音。」了。")
        val said = runBlocking { c.db.messages().forFavorite(conv) }.first()
        assertEquals(clip, MessageAudios.decode(said.audio))
        assertEquals("我说了1.0秒的话，其中0.0秒有声音。", said.content)
    }
}
