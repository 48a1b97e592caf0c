package com.ixlavio.cleos.qa

import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The feed threading self-check, on what its guard reads: emulator hardware and a debuggable build. */
@RunWith(RobolectricTestRunner::class)
class FeedThreadQaActivityTest {
    @Test
    fun feedThreadQaWritesAPassingResult() {
        val app = ApplicationProvider.getApplicationContext<CleosApp>()
        ShadowBuild.setHardware("ranchu")
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val result = File(app.filesDir, "feed-thread-qa-result.json")
        Robolectric.buildActivity(FeedThreadQaActivity::class.java).setup()
        val until = System.currentTimeMillis() + 30_000
        while (!result.exists() && System.currentTimeMillis() < until) Thread.sleep(50)
        shadowOf(app.mainLooper).idle()
        val json = JSONObject(result.readText())
        assertTrue(json.optString("error"), json.getBoolean("ok"))
        assertEquals(5, json.getJSONArray("checks").length())
    }
}
