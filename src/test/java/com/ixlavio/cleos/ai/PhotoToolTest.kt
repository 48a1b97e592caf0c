package com.ixlavio.cleos.ai

import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.Internet
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.data.AppSettings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The companion's photo tools in the container's tool box, against the stand-in photo search. */
@RunWith(RobolectricTestRunner::class)
class PhotoToolTest {
    /** WorkManager, which the app's startup provider initializes on a device (the tool box's Later schedules through it). */
    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(ApplicationProvider.getApplicationContext())
            .initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    @Test
    fun photoSearchReturnsCreditedPhotosAndSharesOneOfThem() {
        Internet.ensure()
        val tools = ApplicationProvider.getApplicationContext<CleosApp>().container.tools
        val settings = AppSettings(tools = setOf(ToolGroup.Photos))
        val found = awaitOffMain { tools.run(ToolCall("1", "search_photos", """{"query":"海边日落"}"""), settings, 1, 1) }
        val photos = Json.parseToJsonElement(found.result).jsonObject.getValue("照片").jsonArray.map { it.jsonObject }
        assertTrue(found.result, photos.isNotEmpty())
        photos.forEach { photo -> listOf("标题", "作者", "来源", "许可").forEach { assertTrue(photo.getValue(it).jsonPrimitive.content.isNotBlank()) } }
        // Only an id this chat's search returned can be shared; the picture comes with its credit.
        val id = photos[0].getValue("id").jsonPrimitive.content
        val shared = awaitOffMain { tools.run(ToolCall("2", "share_photo", """{"id":"$id"}"""), settings, 1, 1) }
        assertEquals(photos[0].getValue("来源").jsonPrimitive.content, shared.photo!!.candidate.credit.pageUrl)
        assertTrue(runCatching { awaitOffMain { tools.run(ToolCall("3", "share_photo", """{"id":"$id"}"""), settings, 2, 1) } }
            .exceptionOrNull() is ToolFailure)
    }
}
