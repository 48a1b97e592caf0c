package com.ixlavio.cleos.ui.phone

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.SavedStateHandle
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.hasClickLabel
import com.ixlavio.cleos.launchMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PhonePasscodeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    // What the manifest's startup provider does when the app starts on a device.
    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    @Test
    fun wrongPasscodeKeepsThePhoneLockedAndTheRightOneOpensIt() = runBlocking {
        val ta = c.companions.ensure().single()
        val profile = TaPhoneProfile().grantAccess("2468")
        c.settings.update { it.copy(taPhones = it.taPhones + (ta.id.toString() to profile)) }
        val nav = PhoneNavigationModel(SavedStateHandle())
        val screen = PhoneScreenKey(ta.id, null, true)
        // What PhoneTab does with the answer.
        suspend fun submit(code: String) =
            c.verifyPasscode(screen, profile, code, ta, c.settings.current(), System.currentTimeMillis())
                .also { ok -> if (ok) nav.unlock(screen.taId) }

        assertFalse(submit("1357"))
        assertTrue(nav.isLocked(ta.id, lockEnabled = true))
        assertFalse(TaPhoneProfiles.forTa(c.settings.current().taPhones, ta.id).passcodeVerified)

        assertTrue(submit("2468"))
        assertFalse(nav.isLocked(ta.id, lockEnabled = true))
        assertTrue(TaPhoneProfiles.forTa(c.settings.current().taPhones, ta.id).passcodeVerified)
    }

    @Test
    fun pausedPhoneShowsItsReasonAndRefusesTheSwipe() {
        runBlocking {
            val ta = c.companions.ensure().single()
            val paused = TaPhoneProfile().pauseAccess("还在生气先别翻我手机")
            c.settings.update { it.copy(taPhones = it.taPhones + (ta.id.toString() to paused)) }
        }
        compose.launchMain(app)
        compose.onNodeWithContentDescription("手机").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("还在生气先别翻我手机").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("TA 暂时锁上了").performTouchInput { swipeUp(endY = top - 300f) }
        compose.waitForIdle()
        compose.onNodeWithText("还在生气先别翻我手机").assertExists()
        assertTrue(compose.onAllNodes(hasContentDescription("手机外观与设置")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myLockScreenKeepsItsTitleLeftOfTheStatusBar() {
        runBlocking {
            val ta = c.companions.ensure().single()
            // She lets the user in: her phone opens with a swipe, and leads to the switcher.
            c.settings.update { it.copy(userName = "小雨", taPhones = it.taPhones + (ta.id.toString() to TaPhoneProfile(accessControlEnabled = false))) }
        }
        compose.launchMain(app)
        compose.onNodeWithContentDescription("手机").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("上滑或轻点解锁").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("上滑或轻点解锁").performTouchInput { swipeUp(endY = top - 300f) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickLabel("切换 TA 的手机")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickLabel("切换 TA 的手机")).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("我的手机").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("我的手机")[0].performClick()
        val switcher = hasClickLabel("切换手机")
        compose.waitUntil(10_000) { compose.onAllNodes(switcher).fetchSemanticsNodes().isNotEmpty() }
        // The avatar and name keep the left; the switcher, the battery and the customize button stand at the right, in that order.
        val bar = listOf(switcher, hasText("%", substring = true), hasContentDescription("手机外观与设置"))
            .map { compose.onNode(it, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot }
        val titles = compose.onAllNodesWithText("小雨", useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot }
        assertTrue(titles.none { t -> bar.any { it.overlaps(t) } } && titles.any { it.right <= bar[0].left })
        assertTrue(bar.zipWithNext().all { (a, b) -> a.right <= b.left })
        // The switcher leads to her phone. (The customize dialog, with its text field, never lets Compose settle at this
        // size under Robolectric; TextDialogsTest opens it.)
        compose.onNode(switcher).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("TA 的日记 · 待办 · 权限管家").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("TA 的日记 · 待办 · 权限管家").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickLabel("切换 TA 的手机")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(switcher).fetchSemanticsNodes().isEmpty())
    }
}
