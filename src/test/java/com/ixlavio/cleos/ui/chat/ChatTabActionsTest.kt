package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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
class ChatTabActionsTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    private fun longPress(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes((hasText(text) or hasAnyDescendant(hasText(text))) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            .onLast().performSemanticsAction(SemanticsActions.OnLongClick)
    }

    @Test
    fun editedMessageIsAnsweredAgainAndTheOldOneStaysAVersion() {
        val conv = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
            c.settings.setCurrentCompanion(ta)
            val conv = c.chat.newConversation(ta)
            c.settings.setCurrentConversation(conv)
            c.db.messages().insert(MessageEntity(conversationId = conv, role = "user", content = "早上好", createdAt = 1))
            c.db.messages().insert(MessageEntity(conversationId = conv, role = "assistant", content = "早", createdAt = 2))
            conv
        }
        compose.setContent { CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) } }

        // 编辑 puts the message in the composer; sending it replaces the message and its reply.
        longPress("早上好")
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithContentDescription("输入消息").performTextReplacement("晚上好")
        compose.onNodeWithContentDescription("发送").performClick()
        awaitOffMain {
            withTimeout(30_000) { while (c.db.messages().forFavorite(conv).map { it.content }.firstOrNull() != "晚上好") delay(50) }
        }
        val answered = runBlocking { c.db.messages().forFavorite(conv) }
        assertEquals(listOf("user", "assistant"), answered.map { it.role })

        // The first wording is kept: 历史版本 brings it back.
        longPress("晚上好")
        compose.onNodeWithText("历史版本").performClick()
        compose.onNodeWithText("原来的", substring = true).performClick()
        awaitOffMain {
            withTimeout(30_000) { while (c.db.messages().forFavorite(conv).map { it.content } != listOf("早上好", "早")) delay(50) }
        }
    }
}
