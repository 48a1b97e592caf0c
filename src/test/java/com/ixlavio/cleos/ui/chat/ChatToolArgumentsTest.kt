package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.ai.ToolCall
import com.ixlavio.cleos.ai.ToolCallCodec
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messages typed in the chat tab reach the tool they name, with the arguments they name (model stand-in). */
@RunWith(RobolectricTestRunner::class)
class ChatToolArgumentsTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()
    private val base = "http://127.0.0.1:${StandIn.port}/v1"

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    @Test
    fun namedToolIsCalledWithTheValuesTheMessageNames() {
        val conv = runBlocking {
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0))
            c.settings.setCurrentCompanion(ta)
            c.chat.newConversation(ta).also { c.settings.setCurrentConversation(it) }
        }
        compose.setContent { CleosTheme(AppSettings(), c.images) { ChatTab(0.dp, {}, {}, {}, {}, {}, {}) } }
        val asked = mapOf(
            "music 歌词" to ("music" to mapOf("action" to "lyrics")),
            "photo search 海边" to ("photo" to mapOf("action" to "search", "query" to "海边")),
            "todo add 买牛奶" to ("todo" to mapOf("action" to "add", "title" to "买牛奶")),
            "recall_memory 桂花乌龙茶" to ("recall_memory" to mapOf("query" to "桂花乌龙茶")),
        )
        asked.forEach { (said, expected) ->
            awaitOffMain { withTimeout(90_000) { while (c.chat.busy(conv)) delay(50) } }
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("输入消息") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("输入消息").performTextReplacement(said)
            compose.onNodeWithContentDescription("发送").performClick()
            // The tool the message names is called after the message (open_tools may come first).
            val call = awaitOffMain {
                withTimeout(90_000) {
                    var call: ToolCall? = null
                    while (call == null) {
                        val rows = c.db.messages().forFavorite(conv)
                        call = rows.drop(rows.indexOfLast { it.content == said }.takeIf { it >= 0 } ?: rows.size)
                            .flatMap { ToolCallCodec.decode(it.toolCalls) }.firstOrNull { it.name != "open_tools" }
                        delay(50)
                    }
                    call
                }
            }
            val args = (Json.parseToJsonElement(call.arguments) as JsonObject).mapValues { it.value.jsonPrimitive.content }
            assertEquals(said, expected, call.name to args)
        }
        assertTrue(runBlocking { c.db.todos().all() }.any { it.title == "买牛奶" })
    }
}
