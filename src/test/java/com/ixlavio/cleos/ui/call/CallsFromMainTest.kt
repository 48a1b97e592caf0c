package com.ixlavio.cleos.ui.call

import com.ixlavio.cleos.launchMain
import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.SpeakingMic
import com.ixlavio.cleos.MainActivity
import com.ixlavio.cleos.ai.CallPhase
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.CallRecord
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Voice calls as a user reaches them from MainActivity: an incoming call in the chat tab and a group call. */
@RunWith(RobolectricTestRunner::class)
class CallsFromMainTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    private val mic = SpeakingMic()

    @Before
    fun setUp() {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic.install()
    }

    /** A call a failed test leaves running would hold the audio for the next test. */
    @After
    fun hangUp() {
        c.groupCalls.hangUp()
        c.calls.hangUp()
    }

    /** Companions on the model stand-in, with speech-to-text and speech there too; the first is the chat tab's. */
    private fun companions(vararg names: String): List<Long> = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        c.settings.update { it.copy(voiceBaseUrl = base, voiceModel = "stand-in-stt", speechEngine = "api", speechBaseUrl = base, speechModel = "stand-in-voice") }
        names.map {
            c.db.companions().insert(CompanionEntity(name = it, apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0,
                incomingCallsEnabled = true, freeTopicEnabled = true, freeTopicQuietOn = false, replyWaitSeconds = 1))
        }.also { c.settings.setCurrentCompanion(it.first()) }
    }

    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) { compose.waitUntil(30_000) { shown(text) }; compose.onNodeWithText(text).performClick() }
    private fun press(description: String) { compose.waitUntil(30_000) { described(description) }; compose.onNodeWithContentDescription(description).performClick() }

    /** Types [text] into the chat tab's composer and sends it. */
    private fun say(text: String) {
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(text)
        press("发送")
    }

    @Test
    fun answeredAndMissedCallsShowAsRecordsAndAMessageAfterACallIsAnswered() {
        val ta = companions("Cleo").single()
        runBlocking {
            val conversation = c.chat.newConversation(ta)
            c.settings.setCurrentConversation(conversation)
            c.db.messages().insert(MessageEntity(conversationId = conversation, role = "call", createdAt = 1,
                content = CallRecords.encode(CallRecord(endedAt = 2, incoming = true, outcome = "missed"))))
        }
        compose.launchMain(app)
        compose.waitUntil(30_000) { shown("TA 来电 · 未接听") }
        say("给我打电话吧 request_call")
        press("接听 TA 来电")
        compose.waitUntil(30_000) { c.calls.state.value?.answeredAt != null }
        // The user says something, and hangs up while the companion answers it.
        compose.waitUntil(60_000) { c.calls.state.value?.phase == CallPhase.Listening }
        mic.speak()
        compose.waitUntil(60_000) { runBlocking { c.db.messages().forFavorite(c.calls.state.value!!.conversationId) }.any { it.call != null && it.role == "user" } }
        press("挂断")
        compose.waitUntil(30_000) { c.calls.state.value == null }
        compose.waitUntil(30_000) { shown("TA 来电 00:", substring = true) }

        say("再打一次 request_call")
        compose.waitUntil(30_000) { shown("再打一次 request_call") }
        // The companion answers it: request_call is refused this soon after the last call, and it says so.
        compose.waitUntil(45_000) { shown("工具回来了：距离上次主动来电还太近", substring = true) }
    }

    @Test
    fun groupCallStartsFromThePickerAndLeavesRoundCards() {
        val ids = companions("Cleo", "Mira", "Nova")
        val group = runBlocking { c.groupChat.create("周末", ids) }
        compose.launchMain(app)
        press("对话记录")
        tap("群聊")
        tap("周末")
        press("群语音通话")
        // The picker lists the members, the first two picked.
        compose.waitUntil(30_000) { shown("开始通话") }
        listOf("Cleo", "Mira", "Nova").forEach { assertTrue(it, shown(it)) }
        tap("开始通话")
        compose.waitUntil(30_000) { c.groupCalls.state.value?.answeredAt != null }
        assertEquals(ids.take(2), c.groupCalls.state.value!!.members.map { it.companionId })
        press("收起群通话")
        press("返回群通话")
        compose.waitUntil(30_000) { described("挂断群通话") }
        // Spoken words open a round the two members take in turn; then the call listens again.
        mic.speak()
        compose.waitUntil(60_000) { c.groupCalls.state.value!!.captions.isNotEmpty() && c.groupCalls.state.value!!.phase == CallPhase.Listening }
        assertEquals(1, runBlocking { c.db.groups().history(group, Long.MAX_VALUE, 20) }.count { it.role == "user" })
        press("挂断群通话")
        compose.waitUntil(30_000) { c.groupCalls.state.value == null }
        compose.waitUntil(30_000) { shown("群通话 · 本轮") }
    }
}
