package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Before
import com.ixlavio.cleos.composeRuleIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MessageBubbleTranslationTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    // Effects are dispatched on the main thread, as on a device. The rule's default runs them in place, where a
    // resumption can fall inside a measure pass; CI once saw "performMeasureAndLayout called during measure layout".
    private val compose = createComposeRule(effectContext = StandardTestDispatcher())

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    /** WorkManager, which the app's startup provider initializes on a device (the container's Later schedules through it). */
    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    @Test
    fun replyTranslatedFromItsMenuByTheCompanionsModel() {
        val reply = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 7))
            val conversation = c.chat.newConversation(ta)
            val id = c.db.messages().insert(MessageEntity(conversationId = conversation, role = "assistant", content = "See you at the sea", createdAt = 2))
            c.db.messages().get(id)!!
        }
        compose.setContent {
            CleosTheme(AppSettings(), c.images) {
                MessageBubble(reply, null, "C", true, true, {}, {}, {}, false, false, null, {}, {}, {}, null, null, {}, {}, false,
                    {}, {}, {}, {}, null, null, true, false, null, {}, "Cleo")
            }
        }
        compose.onNodeWithText("See you at the sea").performTouchInput { longClick() }
        compose.onNodeWithText("翻译").performClick()
        // The dialog offers the languages; confirming asks the companion's model.
        compose.onNodeWithText("翻译").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("译文", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("See you at the sea", substring = true).fetchSemanticsNodes().size >= 2)
    }
}
