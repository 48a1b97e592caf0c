package com.ixlavio.cleos

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update check against the release folder stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @Test
    fun theCheckFindsANewerBuildThatIgnoringHidesUntilAsked() = runBlocking {
        Internet.ensure()
        val updates = ApplicationProvider.getApplicationContext<CleosApp>().container.updates
        updates.check()
        val newer = requireNotNull(updates.available.value)
        updates.dismiss(ignore = true)
        updates.check()
        assertNull(updates.available.value)
        updates.check(force = true)
        assertEquals(newer, updates.available.value)
    }
}
