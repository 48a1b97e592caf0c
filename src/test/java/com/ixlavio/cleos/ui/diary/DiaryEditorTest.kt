package com.ixlavio.cleos.ui.diary

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.DiaryBlock
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.hasClickLabel
import com.ixlavio.cleos.launchMain
import com.ixlavio.cleos.ui.common.Dates
import java.time.DayOfWeek
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DiaryEditorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Test
    fun entrySavedInTheEditorShowsInTheTimelineOnItsDayAndEditsDropRemovedPictures() = runBlocking {
        c.images.file("diary-a.png").writeBytes(byteArrayOf(1))
        val blocks = listOf(DiaryBlock("去看海了"), DiaryBlock(image = MessageImage("diary-a.png", 1, 1)), DiaryBlock(" "))
        val id = DiaryEditorViewModel(c, 0L).save(null, " 海边 ", blocks, secret = false, day = 20_439L)

        val shown = c.db.diary().observeAll().first().single()
        assertEquals(id, shown.id)
        assertEquals(20_439L, shown.day)
        assertEquals("海边", shown.title)
        assertEquals(blocks.take(2), DiaryBlocks.decode(shown.blocks))

        val editor = DiaryEditorViewModel(c, id)
        val loaded = editor.load()!!
        editor.save(loaded, loaded.title, listOf(DiaryBlock("只留文字")), secret = true, day = loaded.day)
        val edited = c.db.diary().get(id)!!
        assertEquals(listOf(DiaryBlock("只留文字")), DiaryBlocks.decode(edited.blocks))
        assertEquals(true, edited.secret)
        assertFalse(c.images.file("diary-a.png").exists())

        editor.delete(edited)
        assertNull(c.db.diary().get(id))
    }

    @Test
    @Config(qualifiers = "w360dp-h1200dp")
    fun dayPickedInMyDiarysCalendarListsThatDaysEntriesOnly() {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val today = Dates.today()
        // Another day of the same week, so both stand in the calendar's week row.
        val other = if (today.dayOfWeek == DayOfWeek.SUNDAY) today.plusDays(1) else today.minusDays(1)
        runBlocking {
            val ta = c.companions.ensure().single()
            c.settings.update { it.copy(taPhones = it.taPhones + (ta.id.toString() to TaPhoneProfile(accessControlEnabled = false))) }
            DiaryEditorViewModel(c, 0L).save(null, "看海", listOf(DiaryBlock("晴")), secret = false, day = today.toEpochDay())
            DiaryEditorViewModel(c, 0L).save(null, "爬山", listOf(DiaryBlock("雨")), secret = false, day = other.toEpochDay())
        }
        compose.launchMain(app)
        compose.onNodeWithContentDescription("手机").performClick()
        fun unlock() {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("上滑或轻点解锁").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("上滑或轻点解锁").performTouchInput { swipeUp(endY = top - 300f) }
        }
        unlock()
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickLabel("切换 TA 的手机")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasClickLabel("切换 TA 的手机")).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("我的手机").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("我的手机")[0].performClick()
        unlock()
        val diaryApp = hasText("日记") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(diaryApp).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(diaryApp).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("爬山").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("切换到日历").performClick()
        compose.waitUntil(10_000) { listOf("看海", "爬山").all { compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        // The week row comes first; an entry card showing the same day number follows it.
        val todayCell = hasText("${today.dayOfMonth}") and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(todayCell).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(todayCell)[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("看海", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("爬山", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
