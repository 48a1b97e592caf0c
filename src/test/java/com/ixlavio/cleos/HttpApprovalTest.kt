package com.ixlavio.cleos

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.McpServer
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Plain-HTTP addresses the user entered, reached from MainActivity: refused until approved; MCP tools that ask first. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: at the default 320dp the chat tab's top-bar buttons leave its title no width.
@Config(qualifiers = "w411dp-h891dp")
class HttpApprovalTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container
    private val origin = "http://127.0.0.1:${StandIn.port}"

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    /** A companion on the model stand-in, its conversation current, and the app started. */
    private fun start(): Long {
        val conv = runBlocking {
            c.secrets.setKey("$origin/v1", "key")
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "$origin/v1", apiModel = "stand-in-chat",
                createdAt = 0, replyWaitSeconds = 1))
            c.settings.setCurrentCompanion(ta)
            c.chat.newConversation(ta).also { c.settings.setCurrentConversation(it) }
        }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        compose.waitUntil(10_000) { compose.onAllNodes(input).fetchSemanticsNodes().isNotEmpty() }
        return conv
    }

    private fun see(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the first [text]; [scroll]: scrolled to first, on a settings page. */
    private fun tap(text: String, scroll: Boolean = false) {
        see(text)
        compose.onAllNodesWithText(text).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Taps the button described as [label] once there is one such button on screen. */
    private fun press(label: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription(label).performClick()
    }

    private val input = hasContentDescription("输入消息")

    /** Sends [text] from the chat tab once it takes input. */
    private fun say(text: String) {
        compose.waitUntil(30_000) { compose.onAllNodes(input and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(input).performTextReplacement(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /** 返回 until the chat tab is back. */
    private fun backToChat() {
        while (compose.onAllNodes(input).fetchSemanticsNodes().isEmpty()) { press("返回"); compose.waitForIdle() }
    }

    private fun approve() {
        compose.onNodeWithContentDescription("允许 HTTP 明文连接").performScrollTo().performClick()
        tap("了解风险，允许")
        see("已授权此主机和端口")
    }

    @Test
    fun modelAddressAnswersOnlyOnceItsHttpIsAllowed() {
        start()
        say("你好")
        see("此 HTTP 地址尚未授权")

        // The chat tab's 设置 (Home, composed beside it, has one too; both open the settings).
        compose.onAllNodesWithContentDescription("设置").onFirst().performClick()
        tap("模型与语感")
        tap("检查地址", scroll = true)
        see("连接失败：网络出错了：此 HTTP 地址尚未授权")
        approve()
        tap("检查地址", scroll = true)
        see("连接成功，找到 2 个模型。")
        backToChat()

        say("下雨了")
        see("听到你说「下雨了」了。")
    }

    @Test
    fun mcpToolThatAsksFirstRunsOnAllowAndIsRefusedOnDeny() {
        start()
        // The chat tab's 设置 (Home, composed beside it, has one too; both open the settings).
        compose.onAllNodesWithContentDescription("设置").onFirst().performClick()
        tap("模型与语感")
        tap("添加 MCP 服务", scroll = true)
        compose.onNodeWithText("地址").performTextReplacement("$origin/mcp")
        tap("读取工具", scroll = true)
        see("此 HTTP 地址尚未授权")
        approve()
        tap("读取工具", scroll = true)
        see("count_characters")
        // Saved as the edit screen's 保存 would, with the approval just given under the server's id.
        val id = awaitOffMain { c.httpPermissions.approvals.first().single { it.startsWith("mcp:") }.substringAfter("mcp:").substringBefore("|") }
        awaitOffMain { c.mcpServers.save(McpServer(id, "stand", "$origin/mcp")) }
        awaitOffMain { c.httpPermissions.set(origin, true) }
        backToChat()

        say("count_characters hello")
        tap("同意")
        see("工具回来了：")
        say("count_characters world")
        tap("拒绝")
        see("工具回来了：对方没有同意")
    }
}
