package com.ixlavio.cleos.ui.phone

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.data.TaPhoneProfile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneHomeScreenTest {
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

    @Test fun openingAnAppFromTheGridClearsItsBadge() {
        val opened = mutableListOf<PhoneApp>()
        var saved: TaPhoneProfile? = null
        val summary = PhoneSummary("在看书", null, pendingTodos = 0, diaryCount = 0, outsideCount = 2, albumCount = 0, notifications = emptyList())
        compose.setContent {
            PhoneHomeScreen(
                ta = null, companions = emptyList(), userName = "", userAvatar = null,
                profile = TaPhoneProfile(), summary = summary, bottomInset = 0.dp,
                onSelectTa = {}, onOpenApp = { opened += it }, onLock = {}, onCustomize = {},
                onProfileChange = { saved = it },
            )
        }
        compose.onNodeWithText("浏览器").performScrollTo().performClick()
        assertEquals(listOf(PhoneApp.Outside), opened)
        assertEquals(0, saved!!.effectiveBadge(PhoneApp.Outside.name, 2))
    }
}
