package com.ixlavio.cleos.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DeepSeek import as the settings screen builds it: the picked export's preview, read through its descriptor. */
@RunWith(RobolectricTestRunner::class)
class DeepSeekImportTest {
    @Test
    fun pickedExportOpensItsPreview() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<CleosApp>()
        val file = File(app.cacheDir, "deepseek.zip")
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("conversations.json"))
            zip.write("""[{"id":"c1","title":"旅行计划","mapping":{"root":{"id":"root","parent":null,"children":["1"],"message":null},
                "1":{"id":"1","parent":"root","children":[],"message":{"fragments":[{"type":"REQUEST","content":"去哪儿？"}]}}}}]""".toByteArray())
            zip.closeEntry()
        }
        val preview = DeepSeekImport(app, app.container.db, app.container.images).preview(Uri.fromFile(file), 1, "Cleo")
        assertEquals(listOf("旅行计划"), preview.sessions.map { it.title })
    }
}
