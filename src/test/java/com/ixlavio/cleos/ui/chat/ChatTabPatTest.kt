package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.ListenTogetherInvite
import com.ixlavio.cleos.ai.ListenTogetherInvites
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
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
class ChatTabPatTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    /** A conversation with Cleo (face 🐱) holding [line], shown in the chat tab. */
    private fun open(line: MessageEntity): Long {
        val conv = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", avatarEmoji = "🐱", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
            c.settings.setCurrentCompanion(ta)
            val conv = c.chat.newConversation(ta)
            c.settings.setCurrentConversation(conv)
            c.db.messages().insert(line.copy(conversationId = conv))
            conv
        }
        compose.setContent { CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) } }
        return conv
    }

    @Test
    fun doubleTapOnTheCompanionsFaceStoresAPat() {
        val conv = open(MessageEntity(conversationId = 0, role = "assistant", content = "在呢", createdAt = 1))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("🐱").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("🐱").performTouchInput { doubleClick() }
        awaitOffMain { withTimeout(10_000) { while (c.db.messages().forFavorite(conv).none { it.role == "pat" }) delay(50) } }
        val pat = runBlocking { c.db.messages().forFavorite(conv).single { it.role == "pat" } }
        assertEquals(Pats.AI, Pats.decode(pat.content)?.who)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("我拍了拍“Cleo”").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun acceptingAnInviteSettlesIt() {
        val conv = open(MessageEntity(conversationId = 0, role = ListenTogetherInvites.MESSAGE_ROLE,
            content = ListenTogetherInvites.encode(ListenTogetherInvite("晴天", "周杰伦")), createdAt = 1))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("接受").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("接受").performClick()
        awaitOffMain {
            withTimeout(10_000) {
                while (c.db.messages().forFavorite(conv).firstNotNullOfOrNull { ListenTogetherInvites.decode(it.content) }?.status
                    != ListenTogetherInvite.ACCEPTED) delay(50)
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已接受").fetchSemanticsNodes().isNotEmpty() }
    }
}
