package com.ixlavio.cleos.ui.lab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.composeRuleIn
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.ui.theme.CleosTheme
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The glass lab's wallpaper pick, with the picker's answer given as the photo picker gives it. */
@RunWith(RobolectricTestRunner::class)
class GlassLabTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val rules: RuleChain = composeRuleIn(app, compose)

    private fun pick(name: String, bytes: ByteArray) {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        compose.onNodeWithText("选一张壁纸").performClick()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun aFileThatIsNoPictureIsPassedOverAndAPictureSetsTheWallpaperAndItsTone() {
        compose.setContent { CleosTheme(AppSettings(), c.images) { GlassLabScreen {} } }
        pick("note.png", "不是图片".toByteArray())
        assertEquals(null, awaitOffMain { c.settings.current().wallpaper })

        val dark = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 30, 60)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick("sea.png", dark)
        val settings = awaitOffMain {
            withTimeout(20_000) { while (c.settings.current().wallpaperDark == null) delay(50) }
            c.settings.current()
        }
        assertEquals(true, settings.wallpaper!!.startsWith("wallpaper-") && settings.wallpaperDark == true)
    }
}
