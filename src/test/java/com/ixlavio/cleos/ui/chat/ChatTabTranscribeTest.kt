package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.ai.Voice
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import com.ixlavio.cleos.awaitOffMain
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Before
import com.ixlavio.cleos.composeRuleIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTabTranscribeTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    @Test
    fun voiceMessageMenuTurnsItIntoText() {
        val id = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            c.settings.update { it.copy(voiceBaseUrl = base, voiceModel = "stand-in-stt") }
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
            c.settings.setCurrentCompanion(ta)
            val conv = c.chat.newConversation(ta)
            c.settings.setCurrentConversation(conv)
            // A second of voice from the user.
            val clip = MessageAudio("voice-in.wav", 1_000)
            c.images.file(clip.file).writeBytes(Voice.wavHeader(32_000) + ByteArray(32_000))
            c.db.messages().insert(MessageEntity(conversationId = conv, role = "user", content = "", createdAt = 1,
                audio = MessageAudios.encode(clip)))
        }
        compose.setContent { CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) } }

        // The voice bubble's menu offers the transcript; it becomes the message's text.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("▶ 语音").fetchSemanticsNodes().isNotEmpty() }
        // The bubble's long press (the play label inside takes its own taps).
        compose.onAllNodes(hasAnyDescendant(hasText("▶ 语音")) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("转文字").performClick()
        awaitOffMain { withTimeout(30_000) { while (!c.db.messages().get(id)!!.content.startsWith("我说了1.0秒的话")) delay(50) } }
    }
}
