package com.ixlavio.cleos.ui.lab

import com.ixlavio.cleos.answerPicker
import com.ixlavio.cleos.launchMain
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.MainActivity
import com.ixlavio.cleos.awaitOffMain
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The glass lab's wallpaper pick from MainActivity (设置 › 壁纸与玻璃 › 打开玻璃实验室), the photo picker answered as it answers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassLabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun tap(text: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, name: String, bytes: ByteArray) {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        tap("选一张壁纸")
        scenario.answerPicker(file)
        compose.waitForIdle()
    }

    @Test
    fun aFileThatIsNoPictureIsPassedOverAndAPictureSetsTheWallpaperAndItsTone() {
        val scenario = compose.launchMain(app)
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("设置"))[0].performClick()
        tap("壁纸与玻璃")
        tap("打开玻璃实验室")

        // A text file named .png (real decoding, hence NATIVE graphics): the pick ends quietly and the lab page stays.
        pick(scenario, "note.png", "不是图片".toByteArray())

        val dark = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 30, 60)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick(scenario, "sea.png", dark)
        val settings = awaitOffMain {
            withTimeout(20_000) { while (c.settings.current().wallpaperDark == null) delay(50) }
            c.settings.current()
        }
        // The tone the glass follows under 跟随壁纸 (Auto, the default).
        assertTrue(settings.wallpaper!!.startsWith("wallpaper-") && settings.wallpaperDark == true && settings.wallpaperHue != null)
    }
}
