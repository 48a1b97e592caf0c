package com.ixlavio.cleos.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import org.junit.Assert.assertEquals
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
}
