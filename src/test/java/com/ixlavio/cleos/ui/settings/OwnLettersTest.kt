package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.hasClickLabel
import com.ixlavio.cleos.launchMain
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The companion's own letters, turned on in settings and written when WorkManager runs the `letters` job.
 * Alone in its class on purpose: androidx.startup keeps the first WorkManager a test JVM starts, bound to that
 * test's app, and [com.ixlavio.cleos.ai.LaterWorker] runs the job in the container of that app (surefire gives
 * each test class a JVM of its own).
 */
@RunWith(RobolectricTestRunner::class)
class OwnLettersTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        compose.waitUntil(10_000) { shows(text) }
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun switchAndIntervalSetBringTheCompanionsLetterToTheMailbox() {
        // Made two days ago: its first own letter is due once the days set (3 by default, then 1) have passed since.
        val ta = runBlocking {
            val base = "http://127.0.0.1:${StandIn.port}/v1"
            c.secrets.setKey(base, "key")
            c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
            c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
                createdAt = System.currentTimeMillis() - 2 * 86_400_000L))
        }
        compose.launchMain(app)
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        // The app's start ran the letters job once, with the letters off.
        compose.waitUntil(10_000) { WorkManager.getInstance(app).getWorkInfosForUniqueWork("later:letters:0").get().all { it.state.isFinished } }
        compose.onAllNodes(hasContentDescription("设置"))[0].performClick()
        tap("这位 TA")
        // The switch in 「TA 的来信」, then the interval.
        compose.waitUntil(10_000) { shows("TA 主动写信") }
        val row = compose.onNodeWithText("TA 主动写信").performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val switch = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - row) }
        compose.onNode(SemanticsMatcher("switch") { it.id == switch.id }).performSemanticsAction(SemanticsActions.OnClick)
        // Under the 3 days no letter is due yet: the job plans its next run a day out.
        val work = WorkManager.getInstance(app)
        awaitOffMain { withTimeout(30_000) { while (work.getWorkInfosForUniqueWork("later:letters:0").get().none { it.state == WorkInfo.State.ENQUEUED }) delay(100) } }
        assertTrue(runBlocking { c.db.letters().allFor(ta) }.isEmpty())
        tap("每 1 天")
        // The shorter interval plans the job anew: WorkManager runs it now (its worker starts on the main thread) and the companion writes.
        val letter = awaitOffMain { withTimeout(30_000) { while (c.db.letters().allFor(ta).none { it.author == "ai" }) delay(100) }; c.db.letters().allFor(ta).single() }
        assertEquals(1, runBlocking { c.settings.current().letterEveryDays })
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        // (Home takes taps once the settings page has slid away.)
        compose.waitUntil(10_000) { !shows("TA 主动写信") }
        compose.onAllNodes(hasContentDescription("主页"))[0].performClick()
        compose.waitUntil(10_000) { shows("1未读") }
        compose.onNode(hasClickLabel("打开信箱")).performScrollTo()
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { shows("Cleo写来的") && shows(letter.content.take(6)) }
    }
}
