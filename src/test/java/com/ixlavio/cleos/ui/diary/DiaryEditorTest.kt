package com.ixlavio.cleos.ui.diary

import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.DiaryBlock
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.MessageImage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiaryEditorTest {
    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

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
}
