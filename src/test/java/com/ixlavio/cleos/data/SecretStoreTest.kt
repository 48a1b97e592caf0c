package com.ixlavio.cleos.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretStoreTest {
    private val secrets = SecretStore(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun keysAreKeptPerBaseUrl() = runBlocking {
        secrets.setKey("https://a.example/v1/", "key-a")
        secrets.setKey("https://b.example/v1", "key-b")
        assertEquals("key-a", secrets.key("https://a.example/v1"))
        assertEquals("key-b", secrets.key("https://b.example/v1"))
        assertTrue(secrets.hasKey("https://a.example/v1").first())
        secrets.setKey("https://a.example/v1", null)
        assertNull(secrets.key("https://a.example/v1"))
        assertFalse(secrets.hasKey("https://a.example/v1").first())
    }
}
