package com.ixlavio.cleos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.TextLayoutResult
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.phone.removePhotoFromAlbum
import com.ixlavio.cleos.ui.phone.saveCaption
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** My phone's album and a favourite's lines, from MainActivity as a user reaches them, drawn with native graphics on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AlbumAndFavoritesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun await(what: String, until: () -> Boolean) = try {
        compose.waitUntil(20_000, until)
    } catch (e: Throwable) {
        throw AssertionError("$what not shown; on screen:\n" + compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") {
            compose.onAllNodes(isRoot())[it].printToString()
        }, e)
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).also {
            await("tabs") { compose.onAllNodes(hasContentDescription("主页")).fetchSemanticsNodes().isNotEmpty() }
        }

    private fun unlock() {
        await("lock screen") { shows("上滑或轻点解锁") }
        compose.onNodeWithText("上滑或轻点解锁").performTouchInput { swipeUp(endY = top - 300f) }
    }

    @Test
    fun pickedPngGoesIntoMyAlbumGetsACaptionAndIsRemoved() {
        // (The import decodes the stored file, which needs the test JVM's --add-opens java.base/java.io: app/pom.xml.)
        val png = File(app.cacheDir, "picked.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val scenario = launch()
        compose.onNodeWithContentDescription("手机").performClick()
        // The phone tab opens on the companion's phone; the switcher leads to mine, locked until swiped.
        val switcher = hasClickLabel("切换 TA 的手机")
        await("phone switcher") { compose.onAllNodes(switcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(switcher).performClick()
        await("我的手机") { shows("我的手机") }
        compose.onAllNodesWithText("我的手机")[0].performClick()
        unlock()
        val albumTile = hasText("相册") and hasClickAction()
        await("my phone's apps") { compose.onAllNodes(albumTile).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(albumTile).performScrollTo().performClick()
        await("album") { shows("0/50 张") }

        compose.onNodeWithContentDescription("添加照片").performClick()
        // The system's photo picker answers with the picked file.
        scenario.answerPicker(png)
        await("imported photo") { shows("已添入 1 张照片。") && shows("1/50 张") }

        // The photo's dialog (说明 field, 保存说明, 移除) never lets Compose settle here under Robolectric, whatever is behind
        // it (update prompt or not), with or without its picture, LEGACY or NATIVE graphics, multi- or single-line field: each
        // traversal of the dialog's wrap-content window measures its root twice (ViewRootImpl.measureHierarchy, then
        // performMeasure after ShadowWindowManagerGlobal's relayout), the field's BasicTextField writes a new layout result
        // (LegacyTextFieldState.layoutResult) on each measure, its scroll modifier reads that when placing, so a layout stays
        // pending and RobolectricIdlingStrategy.requestLayoutIfNeeded asks for the next traversal, without end. No app code
        // takes part. So its two buttons are pressed through the functions they call.
        val photo = runBlocking { c.worldAlbum.photos(-1L) }.single()
        val caption = mutableStateOf("海边的傍晚")
        val notice = mutableStateOf("")
        runBlocking { saveCaption(c, -1L, 0L, c.worldAlbum.revision(), photo, true, "我", caption, notice) }
        assertEquals("说明已保存。", notice.value)
        await("caption") { compose.onAllNodes(hasContentDescription("海边的傍晚")).fetchSemanticsNodes().isNotEmpty() }
        runBlocking { removePhotoFromAlbum(c, -1L, 0L, c.worldAlbum.revision(), c.worldAlbum.photos(-1L).single(), true, "我", notice) }
        assertEquals("已从相册移除。", notice.value)
        await("removal") { shows("0/50 张") }
    }

    @Test
    fun favoritesUserLineStandsOutFromItsBackground() {
        val line = "我在海边等你"
        runBlocking {
            val ta = c.companions.ensure().single()
            val conversation = c.chat.newConversation(ta.id)
            val said = c.db.messages().insert(MessageEntity(conversationId = conversation, role = "user", content = line, createdAt = System.currentTimeMillis()))
            c.favorites.save(conversation, setOf(said))
        }
        val scenario = launch()
        compose.onNodeWithContentDescription("主页").performClick()
        compose.onNode(hasClickLabel("打开收藏")).performScrollTo().performClick()
        await("favorites") { shows(line) }
        compose.onNodeWithText(line).performClick()
        await("the favourite") { compose.onAllNodes(hasContentDescription("打开原对话")).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodesWithText(line).fetchSemanticsNodes().size == 1 }
        compose.waitForIdle()

        // The colour the line is drawn in, against the glass just above it (inside the part's padding), as drawn on screen.
        val text = compose.onNodeWithText(line).fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        text.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val ink = layouts.single().layoutInput.style.color
        var behind = Color.Unspecified
        scenario.onActivity { a ->
            val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            val at = IntArray(2).also { root.getLocationInWindow(it) }
            val view = a.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            val b = text.boundsInRoot
            val y = at[1] + b.top.toInt() - (6 * a.resources.displayMetrics.density).toInt()
            val row = (at[0] + b.left.toInt() until at[0] + b.right.toInt()).map { Color(shot.getPixel(it, y)) }
            behind = row.sortedBy { it.luminance() }[row.size / 2]
        }
        val (light, dark) = listOf(ink.luminance(), behind.luminance()).sortedDescending()
        val contrast = (light + .05f) / (dark + .05f)
        assertTrue("user's line ${Integer.toHexString(ink.toArgb())} on ${Integer.toHexString(behind.toArgb())}: contrast $contrast", contrast >= 3f)
    }
}
