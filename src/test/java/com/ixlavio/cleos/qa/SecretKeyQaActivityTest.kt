package com.ixlavio.cleos.qa

import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The key-field self-check runs where its guard lets it: emulator hardware and a debuggable build. */
@RunWith(RobolectricTestRunner::class)
class SecretKeyQaActivityTest {
    private val compose = createAndroidComposeRule<SecretKeyQaActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<CleosApp>()
                ShadowBuild.setHardware("ranchu")
                shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
                    .applicationInfo!!.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun truncatedAndHiddenCharacterDraftsAreFlagged() {
        compose.onNodeWithText("示例未保存").assertExists()
        compose.onNodeWithText("填入截断示例").performClick()
        compose.onNodeWithText("含省略号，可能没有复制完整，请回服务商页面核对", substring = true).assertExists()
        compose.onNodeWithText("填入不可见字符示例").performClick()
        compose.onNodeWithText("含空白或不可见字符，请核对复制内容", substring = true).assertExists()
    }
}
