package com.ixlavio.cleos.data

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageStoreTest {
    private val images = ImageStore(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun importScalesDownToMaxSide() = runBlocking {
        val bytes = ByteArrayOutputStream().also {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val stored = images.import(bytes, "image/jpeg", 200)
        assertEquals(200 to 100, stored.width to stored.height)
        assertTrue(stored.file.startsWith("img-") && stored.file.endsWith(".jpg"))
        val decoded = BitmapFactory.decodeFile(images.file(stored.file).path)
        assertEquals(200 to 100, decoded.width to decoded.height)
    }
}
