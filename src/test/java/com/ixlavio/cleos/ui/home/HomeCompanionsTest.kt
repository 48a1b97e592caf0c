package com.ixlavio.cleos.ui.home

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.InteractiveCard
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.ui.common.Dates
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeCompanionsTest {
    private val compose = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app manifest does not list; WorkManager
    // is started as the app's startup provider does on a device (the container's Later schedules through it).
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
                base.evaluate()
            }
        }
    }.around(compose)

    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container
    private fun ids() = runBlocking { c.companions.all.first().map { it.id } }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun companionAddedAndDeletedFromHomeButTheLastOneStays() {
        val first = runBlocking { c.companions.ensure().single().also { c.companions.update(it.id) { t -> t.copy(name = "阿澄") } } }
        var settingsOpened = false
        compose.setContent { HomeTab(0.dp, { settingsOpened = true }, {}, {}, {}) }

        // The title opens the companion row; 添加 makes a new companion, selects it and opens its settings.
        compose.waitUntil(10_000) { shows("阿澄") }
        compose.onNodeWithText("我们").performClick()
        compose.onNodeWithText("添加").performClick()
        compose.waitUntil(10_000) { settingsOpened && ids().size == 2 }

        // The new (nameless) companion is the current one: deleting it asks first, then removes it.
        compose.onNodeWithText("我们").performClick()
        compose.waitUntil(10_000) { shows("删除") }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("删除「这位 TA」？").assertExists()
        compose.onNodeWithText("确认删除").performClick()
        compose.waitUntil(10_000) { ids() == listOf(first.id) }

        // The last companion cannot go: the row offers no delete tile.
        compose.onNodeWithText("我们").performClick()
        compose.waitUntil(10_000) { shows("添加") }
        assertEquals(false, shows("删除"))
        assertEquals(first.id, runBlocking { c.companions.current.first().id })
    }

    @Test
    fun knownSinceIsPickedFromTheDayCountAndResetToTheFirstMessage() {
        val ta = runBlocking { c.companions.ensure().single() }
        compose.setContent { HomeTab(0.dp, {}, {}, {}, {}) }
        compose.waitUntil(10_000) { shows("还没开始聊") }
        compose.onNodeWithText("还没开始聊").performClick()
        compose.onNode(hasText("1") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("确定").performClick()
        val first = Dates.today().withDayOfMonth(1)
        compose.waitUntil(10_000) { shows("认识的第 ${Dates.today().dayOfMonth} 天") }
        assertEquals(first.toEpochDay(), runBlocking { c.companions.get(ta.id)!!.knownSince })

        compose.onNodeWithText("认识的第 ${Dates.today().dayOfMonth} 天").performClick()
        compose.onNodeWithText("按第一句话算").performClick()
        compose.waitUntil(10_000) { shows("还没开始聊") }
        assertEquals(null, runBlocking { c.companions.get(ta.id)!!.knownSince })
    }

    @Test
    fun pinnedCardInputReachesTheCompanionWhoseAnswerCountsInTheTokenCard() {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        val ta = runBlocking {
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            val id = c.companions.ensure().single().id
            c.companions.update(id) { it.copy(apiBaseUrl = base, apiModel = "stand-in-chat", messageStyle = "plain") }
            c.chat.togglePinCard(id, InteractiveCard("walk", "散步打卡", "<button>打卡</button>"))
            // The pin is stored in the background.
            withTimeout(10_000) { while (TaPhoneProfiles.forTa(c.settings.current().taPhones, id).pinnedCards.isEmpty()) delay(20) }
            c.companions.get(id)!!
        }
        compose.setContent { HomeTab(0.dp, {}, {}, {}, {}) }
        compose.waitUntil(10_000) { shows("散步打卡") }

        // What the card sends goes to the companion's chat as a user line, and the answer's tokens show on Home.
        val pinned = runBlocking { TaPhoneProfiles.forTa(c.settings.current().taPhones, ta.id).pinnedCards.single() }
        runBlocking { sendCardEvent(c, ta, pinned, "{\"步数\":3000}") }
        val rows = runBlocking { c.db.messages().forFavorite(c.chat.resolveConversation(null, ta.id)) }
        assertEquals("[互动卡片「散步打卡」] {\"步数\":3000}", rows.first().content)
        assertEquals("assistant", rows.last().role)
        val usage = runBlocking { c.db.messages().observeUsage(ta.id).first() }
        val total = HomeTokenUsage.summarize(usage, TokenRange.DAY, Dates.today()).total
        assertTrue(total > 0)
        compose.waitUntil(10_000) { shows(HomeTokenUsage.formatFull(total)) }

        // The pin takes the card off Home.
        compose.onNodeWithContentDescription("已固定").performScrollTo().performClick()
        compose.waitUntil(10_000) { !shows("散步打卡") }
    }
}
