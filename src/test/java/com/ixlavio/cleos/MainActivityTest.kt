package com.ixlavio.cleos

import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as Android starts it: MainActivity from the launcher intent, with the extras notifications carry. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    // What the manifest's startup provider does when the app starts on a device (onResume reaches `later`).
    @Before fun startWorkManager() { AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java) }

    private fun launch(extras: Intent.() -> Unit = {}) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).apply(extras))

    private fun companion(name: String) = runBlocking { c.db.companions().insert(CompanionEntity(name = name, apiBaseUrl = "", apiModel = "", createdAt = 1)) }

    @Test
    fun showsTheThreeTabsWithChatSelected() {
        launch()
        val tabs = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        compose.waitUntil(10_000) { compose.onAllNodes(tabs).fetchSemanticsNodes().isNotEmpty() }
        val shown = compose.onAllNodes(tabs).fetchSemanticsNodes()
        assertEquals(listOf("聊天", "手机", "主页"), shown.map { it.config[SemanticsProperties.ContentDescription].single() })
        assertEquals(listOf(true, false, false), shown.map { it.config[SemanticsProperties.Selected] })
    }

    @Test
    fun letterExtraOpensThatLetter() {
        val ta = companion("Cleo")
        val now = System.currentTimeMillis()
        val id = runBlocking {
            c.db.letters().insert(LetterEntity(companionId = ta, author = LetterEntity.AUTHOR_AI, content = "海风很大，记得加衣。", createdAt = now, deliverAt = now))
        }
        launch { putExtra("letter", id) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("海风很大，记得加衣。", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun conversationExtraSelectsThatConversation() {
        val first = companion("A")
        val second = companion("B")
        val conversation = runBlocking {
            c.chat.startNewConversation(first)
            c.chat.newConversation(second)
        }
        launch { putExtra("conversation", conversation) }
        compose.waitUntil(10_000) { runBlocking { c.settings.currentConversation.first() } == conversation }
        assertEquals(second, runBlocking { c.settings.currentCompanion.first() })
        // The request was followed: the main screen took it and brought up 聊天.
        compose.waitUntil(10_000) { c.opening.value == null }
    }

    @Test
    fun companionSendsTheLetterAskedForInTheChat() {
        val origin = "http://127.0.0.1:${StandIn.port}"
        val ta = runBlocking {
            c.secrets.setKey("$origin/v1", "key")
            c.httpPermissions.set(origin, true)
            c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "$origin/v1", apiModel = "stand-in-chat", createdAt = 1,
                replyWaitSeconds = 1)).also { c.chat.startNewConversation(it) }
        }
        val scenario = compose.launchMain(app)
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("给我写一封信 write_instant_letter")
        compose.onNodeWithContentDescription("发送").performClick()
        // The letter lands in the chat as a letter bubble and in the mailbox of letters with Cleo.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("✉ 给我写一封信", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val letter = runBlocking { c.db.letters().allFor(ta) }.single()
        assertEquals(listOf(LetterEntity.AUTHOR_AI, LetterEntity.INSTANT), listOf(letter.author, letter.sourceType))

        // The composer's ＋: 「请 TA 写信」 sends the request the companion's letter answers; 「发图片」 opens the photo
        // picker; 「给 TA 写信」 opens a new letter.
        compose.onNodeWithContentDescription("更多操作：发图片、写信").performClick()
        compose.onNodeWithText("请 TA 写信").performClick()
        compose.waitUntil(10_000) { runBlocking { c.db.messages().forFavorite(c.settings.currentConversation.first()!!) }.any { it.letterRequested } }
        compose.onNodeWithContentDescription("更多操作：发图片、写信").performClick()
        compose.onNodeWithText("发图片").performClick()
        scenario.onActivity { assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(it).nextStartedActivityForResult.intent.action) }
        compose.onNodeWithContentDescription("更多操作：发图片、写信").performClick()
        compose.onNodeWithText("给 TA 写信").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("想对 TA 说的话……").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anEmptyLetterSentIsDeletedAndItsEditorStillCloses() {
        val ta = companion("Cleo")
        runBlocking { c.chat.startNewConversation(ta) }
        compose.launchMain(app)
        fun openEditor() {
            val more = hasContentDescription("更多操作：发图片、写信") and isEnabled()
            compose.waitUntil(10_000) { compose.onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(more).performClick()
            compose.onNodeWithText("给 TA 写信").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("想对 TA 说的话……").fetchSemanticsNodes().isNotEmpty() }
        }
        fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // Sent empty, the draft is deleted: the editor says so and offers nothing more to write on; back, and then 关闭, close it.
        for (close in listOf<() -> Unit>({ Espresso.pressBack() }, { compose.onNodeWithText("关闭").performClick() })) {
            openEditor()
            compose.onNodeWithText("寄出").performClick()
            compose.waitUntil(10_000) { shown("草稿还没准备好") }
            assertEquals(emptyList<LetterEntity>(), runBlocking { c.db.letters().allFor(ta) })
            assertFalse(shown("想对 TA 说的话……") || shown("寄出"))
            close()
            compose.waitUntil(10_000) { !shown("关闭") }
        }
        // A new editor still works: a title alone is refused, a letter with text is sent into the chat.
        openEditor()
        compose.onNode(hasSetTextAction() and hasText("标题（可不写）")).performTextInput("见字如面")
        compose.onNodeWithText("寄出").performClick()
        compose.waitUntil(10_000) { shown("写点内容再寄出吧") }
        compose.onNode(hasSetTextAction() and hasText("想对 TA 说的话……")).performTextInput("今天下雨了")
        compose.onNodeWithText("寄出").performClick()
        compose.waitUntil(10_000) { !shown("寄出") }
        assertEquals(listOf(false), runBlocking { c.db.letters().allFor(ta) }.map { it.draft })
        compose.waitUntil(10_000) { compose.onAllNodesWithText("✉ 今天下雨了").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chatTitleShowsTheCompanionAndOpensTheCompanionMenu() {
        val other = companion("Nova")
        runBlocking { c.settings.setCurrentCompanion(companion("林间小满")) }
        compose.launchMain(app)
        // On a 360dp phone the whole name and its whole subtitle show (real text metrics), beside the top bar's buttons.
        val name = hasText("林间小满")
        val subtitle = hasText("还没有填 API 密钥")
        compose.waitUntil(10_000) { compose.onAllNodes(name and subtitle).fetchSemanticsNodes().isNotEmpty() }
        val layout = mutableListOf<TextLayoutResult>()
        compose.onNode(name and hasAnySibling(subtitle), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        compose.onNode(subtitle and hasAnySibling(name), useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertFalse(layout.any { it.multiParagraph.didExceedMaxLines || it.isLineEllipsized(0) })
        // The title opens the companion menu; a name there makes that companion the chat's.
        compose.onNode(name and subtitle).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Nova").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Nova").performClick()
        awaitOffMain { withTimeout(10_000) { while (c.companions.current.first().id != other) delay(50) } }
    }

    @Test
    fun companionRecallsAnOldLetterAskedForInTheChat() {
        val origin = "http://127.0.0.1:${StandIn.port}"
        runBlocking {
            c.secrets.setKey("$origin/v1", "key")
            c.httpPermissions.set(origin, true)
            val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "$origin/v1", apiModel = "stand-in-chat", createdAt = 1,
                replyWaitSeconds = 1)).also { c.chat.startNewConversation(it) }
            c.db.letters().insert(LetterEntity(companionId = ta, author = LetterEntity.AUTHOR_AI, content = "那天的桂花乌龙茶很香。", createdAt = 1, deliverAt = 1))
        }
        val scenario = compose.launchMain(app)
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("还记得吗 recall_memory 桂花乌龙茶")
        compose.onNodeWithContentDescription("发送").performClick()
        // The stand-in's reply quotes the tool's result, the letter recalled (a reply's text is a native TextView).
        compose.waitUntil(60_000) { var seen = false; scenario.onActivity { seen = it.window.decorView.shows("来信] 那天的桂花乌龙茶很香") }; seen }
    }

    private fun View.shows(text: String): Boolean =
        (this as? TextView)?.text?.contains(text) == true || (this as? ViewGroup)?.children?.any { it.shows(text) } == true
}
