package com.ixlavio.cleos.ui.focus

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The focus screen as the ongoing focus notification opens it in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FocusScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    @Test
    fun focusEndedBeforeItsTimeIsShownAsEndedEarly() {
        runBlocking { app.container.focus.start("读论文", null, 25, 5) }
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_focus", true))
        compose.waitUntil(20_000) { compose.onAllNodesWithText("结束").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("结束").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("这段专注提前结束了", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
