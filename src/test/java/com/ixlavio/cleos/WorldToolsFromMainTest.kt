package com.ixlavio.cleos

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LoreEntity
import kotlinx.coroutines.runBlocking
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
}
