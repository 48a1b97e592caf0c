package com.ixlavio.cleos.qa

import android.app.AppOpsManager
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The self-check activities, run the way their guard allows: an emulator and a debuggable build. */
@RunWith(RobolectricTestRunner::class)
class QaActivitiesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()

    @Before
    fun emulatorDebugBuild() {
        ReflectionHelpers.setStaticField(Build::class.java, "HARDWARE", "ranchu")
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }

    /** Runs [activity] until it has written [name] in the files directory; its JSON. */
    private fun result(activity: Class<out android.app.Activity>, name: String): JSONObject {
        val result = File(app.filesDir, name).apply { delete() }
        ActivityScenario.launch(activity).use {
            val deadline = System.currentTimeMillis() + 20_000
            while (!result.exists()) {
                check(System.currentTimeMillis() < deadline) { "no result file" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        return JSONObject(result.readText())
    }

    @Test
    fun memoryQaWritesPassingResult() {
        val json = result(MemoryQaActivity::class.java, "memory-qa-result.json")
        assertTrue(json.optString("error"), json.getBoolean("ok"))
        assertEquals(5, json.getJSONArray("checks").length())
    }

    @Test
    fun phoneAppUsageQaWritesPassingResultWithoutUsageAccess() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val json = result(PhoneAppUsageQaActivity::class.java, "phone-app-usage-qa-result.json")
        assertTrue(json.optString("error"), json.getBoolean("ok"))
        assertEquals(6, json.getJSONArray("checks").length())
    }

    @Test
    fun envelopePreviewShowsTitlesNeverBodies() {
        ActivityScenario.launch(EnvelopePreviewQaActivity::class.java).use {
            compose.onNodeWithText("点开信封阅读").assertExists()
            compose.onAllNodesWithText("写给认真完成今天的你，一封很长标题的信").fetchSemanticsNodes().let { assertEquals(2, it.size) }
            assertEquals(0, compose.onAllNodesWithText("Fixture body never appears on the envelope").fetchSemanticsNodes().size)
        }
    }
}
