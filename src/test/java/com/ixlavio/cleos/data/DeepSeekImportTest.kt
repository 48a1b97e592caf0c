package com.ixlavio.cleos.data

import com.ixlavio.cleos.answerPicker
import com.ixlavio.cleos.launchMain
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DeepSeek import as a user reaches it: Settings › 备份与迁移 › DeepSeek 导出包, the preview, then 对话记录. */
@RunWith(RobolectricTestRunner::class)
class DeepSeekImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        compose.waitUntil(20_000) { shows(text) }
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
    }

    @Test
    fun pickedExportIsImportedAndListedWithTheConversations() {
        val file = File(app.cacheDir, "deepseek.zip")
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            zip.putNextEntry(ZipEntry("conversations.json"))
            zip.write("""[{"id":"c1","title":"旅行计划","mapping":{"root":{"id":"root","parent":null,"children":["1"],"message":null},
                "1":{"id":"1","parent":"root","children":["2"],"message":{"fragments":[{"type":"REQUEST","content":"去哪儿？"}]}},
                "2":{"id":"2","parent":"1","children":[],"message":{"fragments":[{"type":"RESPONSE","content":"去海边"}]}}}}]""".toByteArray())
            zip.closeEntry()
        }
        runBlocking { c.companions.ensure() }
        val scenario = compose.launchMain(app)
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("设置"))[0].performClick()
        tap("备份与迁移")
        tap("DeepSeek 导出包")
        // The system's document picker answers with the export.
        scenario.answerPicker(file)
        tap("旅行计划")
        compose.onNodeWithText("导入").performClick()
        compose.waitUntil(20_000) { shows("已导入 1 段会话、2 条消息") }
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("对话记录").performClick()
        compose.waitUntil(20_000) { shows("旅行计划") && shows("2 条消息") }
    }
}
