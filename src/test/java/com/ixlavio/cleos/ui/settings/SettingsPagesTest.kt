package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.answerPicker
import com.ixlavio.cleos.hasClickLabel
import com.ixlavio.cleos.launchMain
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.MainActivity
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.io.File
import kotlin.math.abs
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The settings pages and what they turn on, as a user reaches them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    /** A companion on the model stand-in, made long ago (so its first own letter is due). */
    private fun companion(): Long = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 1))
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        compose.waitUntil(10_000) { shows(text) }
        // As a tap on it (the page's top bar may lie over a node scrolled into view).
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Flips the switch in the row titled [title]. */
    private fun toggle(title: String) {
        compose.waitUntil(10_000) { shows(title) }
        val row = compose.onNodeWithText(title).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val switch = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - row) }
        compose.onNode(SemanticsMatcher("switch of $title") { it.id == switch.id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps what has the click label [label] once it shows (the Home tiles; as a tap on it, the tab bar may lie over a tile). */
    private fun open(label: String) {
        val tile = hasClickLabel(label)
        compose.waitUntil(10_000) { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tile).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Starts the app and closes the update prompt it opens at start (the release-folder stand-in lists a newer build). */
    private fun launch(): ActivityScenario<MainActivity> = compose.launchMain(app).also {
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("设置")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Starts the app and opens settings page [page] from the chat tab's 设置. */
    private fun openSettings(page: String): ActivityScenario<MainActivity> = launch().also {
        compose.onNodeWithContentDescription("设置").performClick()
        tap(page)
    }

    @Test
    fun feedVisitsTurnedOnAreScheduled() {
        val ta = companion()
        openSettings("这位 TA")
        toggle("TA 逛朋友圈")
        tap("常常")
        compose.waitUntil(10_000) { runBlocking { c.db.companions().get(ta)!!.let { it.feedVisitEnabled && it.feedVisitLevel == 2 } } }
        compose.waitUntil(10_000) { WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed-visit-$ta").get().isNotEmpty() }
    }

    @Test
    fun tokenLineShowsUnderAReplyOnceTurnedOn() {
        val ta = companion()
        runBlocking { c.chat.send(c.chat.resolveConversation(null, ta), "你好") }
        openSettings("聊天显示")
        toggle("Token 用量")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitUntil(10_000) { shows("tokens") }
    }

    @Test
    fun mailboxAndMemoriesShowTheFirstCompanionsOnAFreshStart() {
        val ta = companion()
        val now = System.currentTimeMillis()
        runBlocking {
            c.db.letters().insert(com.ixlavio.cleos.data.db.LetterEntity(companionId = ta, author = "ai", content = "海边的风", createdAt = now, deliverAt = now))
            c.db.memories().insert(MemoryEntity(companionId = ta, kind = "interest", name = "喜欢看海", summary = "周末常去海边",
                details = "[]", pinned = false, source = "chat", createdAt = now, updatedAt = now))
        }
        // No companion picked yet: Home, the mailbox and the memories all fall back to the first one.
        assertNull(runBlocking { c.settings.currentCompanion.first() })
        launch()
        compose.onNodeWithContentDescription("主页").performClick()
        compose.waitUntil(10_000) { shows("1未读") }
        open("打开信箱")
        compose.waitUntil(10_000) { shows("海边的风") }
        compose.onNodeWithContentDescription("返回").performClick()
        // (Home takes taps once the mailbox has slid away.)
        compose.waitUntil(10_000) { !shows("海边的风") }
        open("打开记忆")
        compose.waitUntil(10_000) { shows("喜欢看海") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraSizedPictureForABubbleIsSampledDownBeforeItsCrop() {
        val scenario = openSettings("聊天显示")
        tap("气泡实验室")
        tap("加一张小图")
        val photo = File(app.cacheDir, "camera.jpg")
        photo.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        scenario.answerPicker(photo)
        compose.waitUntil(10_000) { shows("裁剪小图") }
        compose.waitForIdle()
        compose.onNodeWithText("用这张").performClick()
        compose.waitUntil(10_000) { shows("已放 1 张小图") }
        val stored = c.images.file(runBlocking { c.settings.current() }.bubbleDecoration.components.single().image!!)
        // The crop keeps 80% of a side: 1600 px of the 2000 the photo is sampled to, not 3200.
        assertEquals(1600, BitmapFactory.decodeFile(stored.path).width)
    }

    @Test
    fun endpointSavedKeepsItsNote() {
        companion()
        openSettings("模型与语感")
        // The page shows once the companions have loaded.
        compose.waitUntil(10_000) { shows("保存") }
        compose.onAllNodesWithText("保存")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { shows("已保存。") }
        compose.waitForIdle()
        assertTrue(shows("已保存。"))
    }

    @Test
    fun backupToAFileSaysItIsDone() {
        val scenario = launch()
        compose.onNodeWithContentDescription("设置").performClick()
        // From the end of the page list: the page opens at its top, so its first button takes a plain tap.
        compose.waitUntil(10_000) { shows("关于") }
        compose.onNodeWithText("关于").performScrollTo()
        compose.onNodeWithText("备份与迁移").performClick()
        compose.waitUntil(10_000) { shows("备份到文件") }
        compose.onNodeWithText("备份到文件").performClick()
        // The system's document picker answers with a file.
        val file = File(app.cacheDir, "picked-backup.zip")
        scenario.answerPicker(file)
        compose.waitUntil(20_000) { shows("备份完成") }
        assertTrue(ZipFile(file).use { it.getEntry("backup.json") != null })
    }

    /** 单独选音色 › 从音色列表里选 › 温和 › 保存音色: the stand-in's voice saved as companion [ta]'s. */
    private fun pickWarmVoice(ta: Long) {
        tap("单独选音色")
        tap("从音色列表里选")
        tap("温和")
        tap("保存音色")
        compose.waitUntil(10_000) { shows("音色已保存") }
        assertTrue(runBlocking { c.db.companions().get(ta)!!.voiceChoices }.contains("stand-in-warm"))
    }

    @Test
    fun voiceIsChosenFromTheListAndAFailedListIsAMessage() {
        val ta = companion()
        fun platform(path: String) = runBlocking { c.settings.update { it.copy(speechEngine = "mossland", speechBaseUrl = "http://127.0.0.1:${StandIn.port}$path") } }
        platform("/none")
        openSettings("这位 TA")
        tap("单独选音色")
        tap("从音色列表里选")
        compose.waitUntil(10_000) { shows("没有读到音色列表") }
        // On the stand-in's voice list: one is picked and saved for this companion.
        platform("/v1")
        pickWarmVoice(ta)
    }

    @Test
    fun voicePlatformSetHereReadsAReplyAloudAndListsItsVoices() {
        val ta = runBlocking {
            c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "", apiModel = "", createdAt = 1)).also {
                c.chat.startNewConversation(it)
                c.db.messages().insert(MessageEntity(conversationId = c.settings.currentConversation.first()!!, role = "assistant", content = "晚安，好梦", createdAt = 2))
            }
        }
        val played = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(200, 0) }
        fun readAloud() {
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitUntil(10_000) { shows("晚安，好梦") }
            compose.onAllNodesWithText("晚安，好梦")[0].performTouchInput { longClick() }
            compose.onNodeWithText("朗读").performClick()
        }
        // Mossland on the speech stand-in, its http:// address allowed, and no key yet.
        openSettings("这位 TA")
        tap("Mossland")
        compose.onNodeWithText("接口地址").performScrollTo().performTextInput("http://127.0.0.1:${StandIn.port}/v1")
        compose.onNodeWithText("模型").performScrollTo().performTextInput("stand-in-voice")
        compose.onNodeWithText("音色 ID").performScrollTo().performTextInput("stand-in-deep")
        toggle("允许 HTTP 明文连接")
        tap("了解风险，允许")
        tap("保存")
        compose.waitUntil(10_000) { shows("已保存。") }
        readAloud()
        compose.waitUntil(20_000) { shows("朗读没有成功：请先配置声音平台的 Key") }
        // With the key: the TA's voice is picked from the stand-in's list, and the reply is read in the stand-in's WAV.
        compose.onNodeWithContentDescription("设置").performClick()
        tap("这位 TA")
        compose.waitUntil(10_000) { shows("API Key") }
        // The key's field: the section's one empty text field (its label is a node of its own).
        compose.onNode(hasSetTextAction() and hasText("")).performScrollTo().performTextInput("key")
        tap("保存")
        compose.waitUntil(10_000) { runBlocking { c.secrets.key("http://127.0.0.1:${StandIn.port}/v1") } == "key" }
        pickWarmVoice(ta)
        readAloud()
        compose.waitUntil(20_000) { played.isNotEmpty() }
        val wav = File(app.cacheDir, "read-aloud").listFiles()!!.single()
        assertTrue(wav.name.endsWith(".wav"))
        assertEquals(listOf(DataSource.toDataSource(wav.path)), played)
    }
}
