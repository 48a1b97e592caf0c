package com.ixlavio.cleos.ui.home

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
}
