package com.ixlavio.cleos

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The real CleosApp and its container. */
@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()

    @Test
    fun failureInAppScopeIsNotedInCrashLog() = runBlocking {
        app.container.appScope.launch { error("boom in appScope") }.join()
        assertTrue(File(app.filesDir, "crash.log").readText().contains("boom in appScope"))
    }
}
