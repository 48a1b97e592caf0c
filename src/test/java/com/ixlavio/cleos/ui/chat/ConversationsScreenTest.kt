package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import com.ixlavio.cleos.composeRuleIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createComposeRule()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    /** WorkManager, which the app's startup provider initializes on a device (the container's Later schedules through it). */
    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    private fun current() = runBlocking { c.settings.currentConversation.first() }

    @Test
    fun conversationsSwitchedDeletedAndStartedFromTheList() {
        val (first, second) = runBlocking {
            val ta = c.companions.ensure().single().id
            c.settings.setCurrentCompanion(ta)
            val first = c.chat.newConversation(ta)
            c.db.messages().insert(MessageEntity(conversationId = first, role = "user", content = "在吗", createdAt = 1))
            val second = c.chat.newConversation(ta)
            c.settings.setCurrentConversation(second)
            first to second
        }
        var backs = 0
        compose.setContent { CleosTheme(AppSettings(), c.images) { ConversationsScreen({ backs++ }, {}, {}) } }

        // Each row counts its conversation's messages (counted after the list shows); a tap makes it the current one.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1 条消息").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("1 条消息").performClick()
        compose.waitUntil(5_000) { current() == first }
        assertEquals(1, backs)

        // A long press on a conversation not in use asks, then deletes it.
        compose.onNodeWithText("0 条消息").performTouchInput { longClick() }
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(5_000) { runBlocking { c.db.conversations().get(second) } == null }

        // The new-conversation button starts one and makes it current.
        compose.onNodeWithContentDescription("新对话").performClick()
        compose.waitUntil(5_000) { current().let { it != null && it !in setOf(first, second) } }
        assertEquals(2, backs)
    }
}
