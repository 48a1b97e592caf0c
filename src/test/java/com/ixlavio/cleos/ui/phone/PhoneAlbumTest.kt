package com.ixlavio.cleos.ui.phone

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
/** My phone's album: photos picked from the gallery, as the album screen's picker hands them to [importPhotos]. */
class PhoneAlbumTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container

    private fun png(name: String, w: Int, h: Int): Uri = File(app.cacheDir, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)

    @Test
    fun twoPickedPngsGoIntoMyAlbum() {
        // The album checks each stored picture by decoding its file (BitmapFactory.decodeFile), which needs the
        // test JVM's --add-opens java.base/java.io (app/pom.xml).
        val uris = listOf(png("a.png", 1200, 900), png("b.png", 300, 200))
        val notice = mutableStateOf("")
        runBlocking {
            importPhotos(uris, 50, true, -1L, c, "我", mutableStateOf(false), mutableStateOf(""), 0L, c.worldAlbum.revision(), notice)
        }
        assertEquals("已添入 2 张照片。", notice.value)
        assertEquals(2, runBlocking { c.worldAlbum.photos(-1L) }.size)
    }
}
