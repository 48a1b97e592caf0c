package com.ixlavio.cleos.ui.chat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.ai.ToolCall
import com.ixlavio.cleos.ai.ToolCallCodec
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.InteractiveCards
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTabCardsToolsTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    private fun conversation(vararg rows: MessageEntity): Long = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
        c.settings.setCurrentCompanion(ta)
        val conv = c.chat.newConversation(ta)
        c.settings.setCurrentConversation(conv)
        rows.forEach { c.db.messages().insert(it.copy(conversationId = conv)) }
        conv
    }

    private fun webViewIn(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun anEventFromACardInTheChatReachesTheCompanion() {
        val card = InteractiveCard("c1", "打卡", "<button onclick=\"Astra.sendEvent({done:true})\">打卡</button>")
        val conv = conversation(
            MessageEntity(conversationId = 0, role = "user", content = "做个打卡卡片", createdAt = 1),
            MessageEntity(conversationId = 0, role = InteractiveCards.MESSAGE_ROLE, content = InteractiveCards.encode(card), createdAt = 2),
        )
        lateinit var root: View
        compose.setContent {
            root = LocalView.current
            CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) }
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("打卡").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { webViewIn(root.rootView) != null }
        // The card's page calls the bridge the bubble gave it.
        val bridge = shadowOf(webViewIn(root.rootView)).getJavascriptInterface("_AstraNative")
        bridge.javaClass.getMethod("sendEvent", String::class.java).apply { isAccessible = true }.invoke(bridge, "{\"done\":true}")
        shadowOf(Looper.getMainLooper()).idle()
        awaitOffMain {
            withTimeout(30_000) {
                while (c.db.messages().forFavorite(conv).none { it.role == "user" && it.content == "[互动卡片「打卡」] {\"done\":true}" }) delay(50)
            }
        }
    }

    @Test
    fun aToolStepOpensItsParametersAndResult() {
        conversation(
            MessageEntity(conversationId = 0, role = "user", content = "查天气", createdAt = 1),
            MessageEntity(conversationId = 0, role = "assistant", content = "", createdAt = 2,
                toolCalls = ToolCallCodec.encode(listOf(ToolCall("call1", "search_web", "{\"q\":\"上海天气\"}")))),
            MessageEntity(conversationId = 0, role = "tool", content = "晴，20度", toolCallId = "call1", note = "查了天气", createdAt = 3),
            MessageEntity(conversationId = 0, role = "assistant", content = "今天晴", createdAt = 4),
        )
        compose.setContent { CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("今天晴").fetchSemanticsNodes().isNotEmpty() }
        fun clickLabelled(label: String) = compose.onNode(
            SemanticsMatcher("click $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }).performClick()
        clickLabelled("展开回复过程")
        clickLabelled("查看工具参数和结果")
        compose.onNodeWithText("{\"q\":\"上海天气\"}").assertExists()
        compose.onNodeWithText("晴，20度").assertExists()
    }
}
