package com.ixlavio.cleos

import android.app.Application
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource apk made by aapt: the app's art and the libraries' own R resolve under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun appArtAndLibraryStringsResolve() {
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.ic_notify))
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.envelope_frost_fiber_v1))
        assertEquals("Dialog", context.getString(androidx.compose.material3.R.string.m3c_dialog))
    }
}
