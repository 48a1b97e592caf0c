package com.ixlavio.cleos

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.LoreEntity
import com.ixlavio.cleos.ui.phone.setLock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The companion's own world from MainActivity: a chat message names a tool and its effect shows in the app. */
@RunWith(RobolectricTestRunner::class)
class WorldToolsFromMainTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun send(text: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("输入消息") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("输入消息").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun loreAvatarPatAndFeedPostShowInTheApp() {
        runBlocking {
            val origin = "http://127.0.0.1:${StandIn.port}"
            c.secrets.setKey("$origin/v1", "key")
            c.httpPermissions.set(origin, true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "$origin/v1", apiModel = "stand-in-chat",
                createdAt = 1, replyWaitSeconds = 1))
            c.db.lore().insert(LoreEntity(companionId = ta, title = "灯塔", content = "岛北边的白灯塔，八点亮灯。", createdAt = 1, updatedAt = 1))
            c.chat.startNewConversation(ta)
        }
        compose.launchMain(app)

        // The entry lore finds comes back in her reply; her new face stands beside her bubbles; her pat line in the chat.
        send("lore search query=灯塔")
        shown("八点亮灯", substring = true)
        send("set_my_avatar emoji=🌙")
        shown("🌙")
        send("pat_user")
        shown("“Cleo”拍了拍我")
        // Her post in the feed the chat's 朋友圈 opens.
        send("feed publish 海边的风")
        shown("已发表朋友圈", substring = true)
        compose.onAllNodesWithContentDescription("朋友圈").onFirst().performClick()
        shown("海边的风")
    }

    /** The phone's to-do list (全部) holds [title] and not [other]. */
    private fun openTodos(title: String, other: String) {
        shown("上滑或轻点解锁")
        compose.onNodeWithText("上滑或轻点解锁").performTouchInput { swipeUp(endY = top - 300f) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("待办") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The app's tile, after the summary card that counts the to-dos (the tab bar lies over it on this small screen).
        compose.onAllNodes(hasText("待办") and hasClickAction()).onLast().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        shown("全部")
        compose.onNodeWithText("全部").performClick()
        shown(title)
        assertTrue(compose.onAllNodesWithText(other).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun todoScopeKeepsTheCompanionsToDosOnItsPhoneAndTheUsersBehindTheirLock() {
        val conv = runBlocking {
            val origin = "http://127.0.0.1:${StandIn.port}"
            c.secrets.setKey("$origin/v1", "key")
            c.httpPermissions.set(origin, true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "$origin/v1", apiModel = "stand-in-chat",
                createdAt = 1, replyWaitSeconds = 1))
            // She lets the user in: her phone opens with a swipe.
            c.settings.update { it.copy(taPhones = it.taPhones + (ta.toString() to TaPhoneProfile(accessControlEnabled = false))) }
            c.chat.startNewConversation(ta)
            c.db.conversations().latestFor(ta)!!.id
        }
        compose.launchMain(app)
        // Sent as the chat tab sends them (typing would leave the composer focused and the tab bar hidden).
        awaitOffMain { c.chat.send(conv, "todo add 买牛奶") }
        shown("已添加待办 #1", substring = true)
        awaitOffMain { c.chat.send(conv, "todo add scope=user 交房租") }
        shown("已添加待办 #2", substring = true)

        // Her own to-do on her phone, the user's on 我的手机.
        compose.onNodeWithContentDescription("手机").performClick()
        openTodos("买牛奶", other = "交房租")
        compose.onNodeWithContentDescription("返回手机").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickLabel("切换 TA 的手机")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickLabel("切换 TA 的手机")).performClick()
        shown("我的手机")
        compose.onAllNodesWithText("我的手机")[0].performClick()
        openTodos("交房租", other = "买牛奶")
        compose.onNodeWithContentDescription("返回手机").performClick()

        // 权限管家 locks my phone with a code she was not told: the user's to-dos are closed to her.
        runBlocking { c.setLock("2580", true) }
        compose.onNodeWithContentDescription("聊天").performClick()
        send("todo list scope=user")
        shown("对方的手机锁着", substring = true)
    }
}
