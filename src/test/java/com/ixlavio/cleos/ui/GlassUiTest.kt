package com.ixlavio.cleos.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.theme.CleosTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlassUiTest {
    private val compose = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app manifest does not list.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    @Test fun dialogCallsBackOnConfirmAndDismiss() {
        val calls = mutableListOf<String>()
        compose.setContent {
            GlassAlertDialog(
                onDismissRequest = { calls += "dismissRequest" },
                confirmButton = { TextButton(onClick = { calls += "confirm" }) { Text("确定") } },
                dismissButton = { TextButton(onClick = { calls += "dismiss" }) { Text("取消") } },
                title = { Text("标题") },
                text = { Text("正文") },
            )
        }
        compose.onNodeWithText("正文").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("取消").performClick()
        // Back asks the caller to dismiss.
        Espresso.pressBack()
        compose.waitForIdle()
        assertEquals(listOf("confirm", "dismiss", "dismissRequest"), calls)
    }

    @Test fun themePaletteFollowsWallpaperTone() {
        val settings = mutableStateOf(AppSettings(wallpaperDark = true))
        var palette: GlassPalette? = null
        val images = ImageStore(ApplicationProvider.getApplicationContext())
        compose.setContent {
            CleosTheme(settings.value, images) { palette = LocalGlassPalette.current }
        }
        compose.waitForIdle()
        assertTrue(palette!!.dark)
        val darkInk = palette!!.content
        settings.value = AppSettings(wallpaperDark = false)
        compose.waitForIdle()
        assertFalse(palette!!.dark)
        assertTrue(palette!!.content != darkInk)
    }
}
