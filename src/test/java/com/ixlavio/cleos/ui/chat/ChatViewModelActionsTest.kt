package com.ixlavio.cleos.ui.chat

import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.SecretRequest
import com.ixlavio.cleos.ai.SecretRequests
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.awaitOffMain
import com.ixlavio.cleos.data.DiaryBlock
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.MessageQuotes
import com.ixlavio.cleos.data.MessageReactions
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatViewModelActionsTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container

    @Before
    fun startWorkManager() {
        androidx.startup.AppInitializer.getInstance(app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
    }

    /** A conversation with a companion whose model lives at [base] (the stand-in by default). */
    private fun conversation(base: String = "http://127.0.0.1:${StandIn.port}/v1"): Long = runBlocking {
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, messageStyle = "plain"))
        c.chat.newConversation(ta)
    }

    private fun insert(row: MessageEntity): Long = runBlocking { c.db.messages().insert(row) }

    @Test
    fun reactionIsStoredAndTheSameEmojiTakesItOff() {
        val vm = ChatViewModel(c)
        val id = insert(MessageEntity(conversationId = conversation(), role = "assistant", content = "早", createdAt = 1))
        vm.react(id, "👍")
        awaitOffMain { withTimeout(10_000) { while (c.db.messages().get(id)!!.reactions == null) delay(20) } }
        assertEquals(listOf("👍"), MessageReactions.decode(runBlocking { c.db.messages().get(id)!!.reactions }).map { it.emoji })
        vm.react(runBlocking { c.db.messages().get(id)!! }, "👍")
        awaitOffMain { withTimeout(10_000) { while (c.db.messages().get(id)!!.reactions != null) delay(20) } }
    }

    @Test
    fun lineThrownBackIsAnsweredAndAFailingModelReportsFalse() {
        val vm = ChatViewModel(c)
        val conv = conversation()
        val line = insert(MessageEntity(conversationId = conv, role = "assistant", content = "你是小笨蛋", createdAt = 1))
        var ok: Boolean? = null
        vm.quoteInReverse(line) { ok = it }
        awaitOffMain { withTimeout(30_000) { while (ok == null) delay(20) } }
        assertEquals(true, ok)
        val answer = runBlocking { c.db.messages().forFavorite(conv) }.last()
        assertEquals("听到你说「你是小笨蛋」了。", answer.content)
        assertEquals(line, MessageQuotes.decode(answer.quote)!!.id)

        val down = conversation("http://127.0.0.1:9/v1")
        val other = insert(MessageEntity(conversationId = down, role = "assistant", content = "嗯", createdAt = 1))
        ok = null
        vm.quoteInReverse(other) { ok = it }
        awaitOffMain { withTimeout(30_000) { while (ok == null) delay(20) } }
        assertEquals(false, ok)
    }

    @Test
    fun grantAndDeclineSettleTheRequestAndTheGrantedSecretReachesTheCompanion() {
        val vm = ChatViewModel(c)
        val conv = conversation()
        val diary = runBlocking {
            c.db.diary().save(DiaryEntryEntity(day = 1, title = "心事", blocks = DiaryBlocks.encode(listOf(DiaryBlock(text = "其实我怕黑"))),
                createdAt = 1, updatedAt = 1, secret = true))
        }
        val asked = SecretRequests.encode(SecretRequest(diary, 1, "心事", "想更懂你"))
        val granted = insert(MessageEntity(conversationId = conv, role = "request", content = asked, createdAt = 1))
        val declined = insert(MessageEntity(conversationId = conv, role = "request", content = asked, createdAt = 2))
        vm.answerSecret(granted, true)
        vm.answerSecret(declined, false)
        val status = { id: Long -> runBlocking { SecretRequests.decode(c.db.messages().get(id)!!.content)!!.status } }
        awaitOffMain { withTimeout(10_000) { while (status(granted) == SecretRequest.PENDING || status(declined) == SecretRequest.PENDING) delay(20) } }
        assertEquals(SecretRequest.GRANTED, status(granted))
        assertEquals(SecretRequest.DECLINED, status(declined))
        awaitOffMain { c.chat.reply(conv) }
        // The granted secret goes to the model as the user's line; the stand-in answers the last user line.
        val said = runBlocking { c.db.messages().forFavorite(conv) }.last().content
        assertTrue(said, said.contains("心事"))
    }
}
