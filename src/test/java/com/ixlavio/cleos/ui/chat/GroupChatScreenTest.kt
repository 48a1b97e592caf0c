package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import org.junit.Before
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import com.ixlavio.cleos.composeRuleIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GroupChatScreenTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container
    // Effects queue on a standard test dispatcher and go on on the main thread, as on a device. With the rule's
    // default (unconfined) one, the send button's `scrollToItem` ran on Room's thread after the send and measured the
    // list there, and the next layout on the main thread failed ("multithreaded access to SnapshotStateObserver").
    private val compose = createComposeRule(StandardTestDispatcher())

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    // What the manifest's startup provider does when the app starts (the group chat's tools reach `later`).
    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    @Test
    fun sentMessageIsAnsweredByEachMemberInTurn() {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        val (ids, id) = awaitOffMain {
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val ids = listOf("Cleo", "Mira").map { c.db.companions().insert(CompanionEntity(name = it, apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0)) }
            ids to c.groupChat.create("周末", ids)
        }
        compose.setContent { GroupChatScreen(id, {}, {}) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("今天下雨了")
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("发送群聊消息").performClick() }.isSuccess }
        compose.waitUntil(30_000) {
            runBlocking { c.db.groups().history(id, Long.MAX_VALUE, 10) }.count { it.role == "assistant" && it.status == "sent" } == 2
        }
        val rows = runBlocking { c.db.groups().history(id, Long.MAX_VALUE, 10) }.reversed()
        assertEquals(listOf("今天下雨了"), rows.filter { it.role == "user" }.map { it.content })
        assertEquals(ids, rows.filter { it.role == "assistant" }.map { it.speakerId })
        // Both replies show under their speakers' names (the stand-in gives both the same line).
        compose.waitForIdle()
        compose.onNodeWithText("Cleo").assertExists()
        compose.onNodeWithText("Mira").assertExists()
        compose.onAllNodesWithText(rows.last().content.trim()).assertCountEquals(2)
    }
}
