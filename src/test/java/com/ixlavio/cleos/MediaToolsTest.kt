package com.ixlavio.cleos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.ui.phone.PhoneBrowserData
import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The web and media tools, each called by the model stand-in when a chat message names it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    /** Cleo at the model stand-in, with the user's yes to its plain-HTTP address; her companion id and conversation. */
    private fun cleo(): Pair<Long, Long> = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, replyWaitSeconds = 1, messageStyle = "plain"))
        c.settings.setCurrentCompanion(ta)
        val conv = c.chat.newConversation(ta)
        c.settings.setCurrentConversation(conv)
        ta to conv
    }

    /** Sends [text] as the chat tab does; the tool row the model's call left, once the model has read it. */
    private fun say(conv: Long, text: String, photos: List<MessageImage> = emptyList()): MessageEntity = awaitOffMain {
        val before = c.db.messages().forFavorite(conv).count { it.role == "tool" }
        c.chat.send(conv, text, photos = photos)
        // The stand-in answers a tool's result with 工具回来了.
        withTimeoutOrNull(120_000) {
            while (c.db.messages().forFavorite(conv).let { rows -> rows.count { it.role == "tool" } == before ||
                    !rows.last().content.startsWith("工具回来了") }) delay(50)
        } ?: error(c.db.messages().forFavorite(conv).joinToString("\n") { "${it.role}: ${it.content.take(200)} ${it.note} ${it.error}" })
        c.db.messages().forFavorite(conv).last { it.role == "tool" }
    }

    private fun picture(): MessageImage = runBlocking {
        val bytes = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        c.images.import(bytes, "image/png", 960).let { MessageImage(it.file, it.width, it.height) }
    }

    private fun launch() {
        Internet.ensure()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
    }

    private fun send(text: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("输入消息") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("输入消息").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun aSearchStaysInTheBrowserItsHistoryReadsItAndAChatPictureGoesToTheAlbum() {
        Internet.ensure()
        val (ta, conv) = cleo()
        val found = say(conv, "search_web 月亮").content
        assertTrue(found, found.contains("https://zh.wikipedia.org/wiki/"))
        val browser = PhoneBrowserData.build(ta, runBlocking { c.db.world().articles(ta) })
        assertTrue(browser.searches.any { it.query.contains("月亮") })
        val history = say(conv, "read_browser_history").content
        assertTrue(history, history.contains("月亮"))

        val saved = say(conv, "save_to_my_album", listOf(picture())).content
        assertEquals(saved, 1, runBlocking { c.worldAlbum.photos(ta) }.size)
    }

    @Test
    fun aGeneratedPictureShowsInTheChat() {
        Internet.ensure()
        cleo()
        launch()
        send("generate_image 一只猫")
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("AI 生成图片").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aCardShowsInTheChatAndPinsToTheCompanionsHome() {
        val (ta, _) = cleo()
        launch()
        send("create_card 打卡")
        compose.waitUntil(60_000) { compose.onAllNodesWithContentDescription("固定").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(SemanticsMatcher("固定到卡片墙") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "固定到卡片墙" })
            .performSemanticsAction(SemanticsActions.OnClick)
        awaitOffMain { withTimeout(10_000) { while (TaPhoneProfiles.forTa(c.settings.current().taPhones, ta).pinnedCards.isEmpty()) delay(50) } }
        assertTrue(runBlocking { TaPhoneProfiles.forTa(c.settings.current().taPhones, ta) }.pinnedCards.single().title.contains("打卡"))
    }

    /** Robolectric's WebView runs no script: this one answers the drawing page's bridge with a PNG, as its canvas would. */
    @Implements(WebView::class)
    class DrawingWebView : ShadowWebView() {
        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            handed = data.orEmpty()
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            val bridge = getJavascriptInterface("CleosDraw")
            bridge.javaClass.getMethod("onRendered", String::class.java).apply { isAccessible = true }
                .invoke(bridge, "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
        }

        companion object { var handed = "" }
    }

    @Test
    @Config(shadows = [DrawingWebView::class])
    fun aCodeDrawingIsRenderedOffScreenAndSentInTheChat() {
        val (_, conv) = cleo()
        val tool = say(conv, "draw_code_image svg <svg><circle cx=\"48\" cy=\"48\" r=\"40\" fill=\"blue\"/></svg>")
        // The page draws the sanitized SVG, handed over as base64.
        val svg = String(Base64.getDecoder().decode(Regex("svg\\+xml;base64,([A-Za-z0-9+/=]+)").find(DrawingWebView.handed)!!.groupValues[1]))
        assertTrue(svg, svg.contains("<circle cx=\"48\" cy=\"48\" r=\"40\" fill=\"blue\"/>"))
        assertEquals(listOf("代码绘图" to 96), MessageImages.decode(tool.images).map { it.source to it.width })
    }

    @Test
    fun aChatPictureIsLookedAtByTheCompanionsVisionModel() {
        val (ta, conv) = cleo()
        runBlocking {
            c.settings.update { s -> s.copy(taPhones = s.taPhones + (ta.toString() to
                TaPhoneProfiles.forTa(s.taPhones, ta).setVisionEndpoint("http://127.0.0.1:${StandIn.port}/v1", "stand-in-chat"))) }
        }
        val seen = say(conv, "inspect_image 图里是什么颜色", listOf(picture()))
        assertTrue(seen.content, seen.content.contains("请重点观察并回答以下问题"))
    }

    @Test
    fun anAcceptedInviteBringsTheCompanionsLinesBesideItsAvatar() {
        val (ta, conv) = cleo()
        launch()
        // Sent as the chat tab sends it (typing would leave the composer focused and the tab bar hidden).
        awaitOffMain { c.chat.send(conv, "invite_listen_together") }
        compose.waitUntil(60_000) { compose.onAllNodesWithText("接受").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("接受").performClick()
        // Without notification access the chat asks for it first.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("算了").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("算了").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已接受").fetchSemanticsNodes().isNotEmpty() }
        // Listening together, the companion may like the song even with the music tools off.
        val offered = awaitOffMain { c.tools.specs(emptySet(), c.settings.current(), ta = c.db.companions().get(ta)) }
        assertTrue(offered.any { it.name == "music" })

        // On 主页 a line the companion sends on its own stands beside its avatar.
        compose.onNodeWithContentDescription("主页").performClick()
        awaitOffMain { c.chat.wake(conv, "说一句", false, "test") { true } }
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasAnyAncestor(hasContentDescription("和Cleo一起听")) and hasText("听到你说", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
    }
}
