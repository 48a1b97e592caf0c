package com.ixlavio.cleos.ui.letters

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import androidx.startup.AppInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.ai.StandIn
import com.ixlavio.cleos.data.InstantLetterData
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.LaterEntity
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LettersTest {
    private val app: CleosApp = ApplicationProvider.getApplicationContext()
    private val c = app.container

    private suspend fun companion(): CompanionEntity {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val id = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 7))
        return c.db.companions().get(id)!!
    }

    @Test
    fun instantLetterSentShowsInMailboxAndConversation() = runBlocking {
        val ta = companion()
        val conversation = c.chat.newConversation(ta.id)
        val draft = c.instantLetters.draft(ta.id)
        c.instantLetters.save(draft.id, ta.id, "给你", "今天的海很蓝。")
        val sent = c.instantLetters.send(draft.id, ta.id, ta.createdAt, conversation)
        assertTrue(sent.fresh)
        // Sent again (a retried tap), it is the same letter and the same chat row.
        assertEquals(sent.message.id, c.instantLetters.send(draft.id, ta.id, ta.createdAt, conversation).message.id)

        val now = System.currentTimeMillis()
        assertEquals(listOf(draft.id), Mailbox.shown(c.db.letters().allFor(ta.id), now).map { it.id })
        val rows = InstantLetterData.resolve(c.db.messages().forFavorite(conversation), c.db.letters().allFor(ta.id), ta.id, now)
        assertTrue(rows.single().content.endsWith("给你\n今天的海很蓝。"))
    }

    @Test
    fun companionReplyArrivesOnceUnreadThenReadAndDeleted() = runBlocking {
        // What the manifest's startup provider does when the app starts on a device.
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val ta = companion()
        val now = System.currentTimeMillis()
        val mine = c.db.letters().insert(LetterEntity(companionId = ta.id, author = "me", content = "今天去看海了", createdAt = now,
            deliverAt = now, replyDueAt = now))
        val reply = c.letters.answer().single()
        // The letter has its reply now: asking again writes none.
        assertEquals(emptyList<Long>(), c.letters.answer())
        val letter = c.db.letters().get(reply)!!
        assertEquals("ai" to mine, letter.author to letter.replyTo)
        assertTrue(letter.content.isNotBlank())
        assertEquals(1, Mailbox.unread(c.db.letters().allFor(ta.id), System.currentTimeMillis()))

        // Its arrival was scheduled through WorkManager; the worker finds the letter by the key written.
        val work = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 20_000
        while (work.getWorkInfosForUniqueWork("later:letter:$reply").get().singleOrNull()?.state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < deadline) { "the letter worker did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(reply, posted.single().contentIntent.let { shadowOf(it).savedIntent.getLongExtra("letter", -1) })

        c.db.letters().markRead(reply, System.currentTimeMillis())
        assertEquals(0, Mailbox.unread(c.db.letters().allFor(ta.id), System.currentTimeMillis()))
        c.letters.delete(reply)
        assertNull(c.db.letters().get(reply))
    }

    @Test
    fun companionWritesItsOwnLetterOnceTheDaysHavePassed() = runBlocking {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        c.settings.update { it.copy(letterEveryDays = 3) }
        val ta = companion()
        // The app starts Later's jobs, the companions' own letters among them; here the worker's step runs at once.
        c.later
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("later:letters:0").get().isNotEmpty())
        c.letters.own()
        val letter = c.db.letters().allFor(ta.id).single()
        assertEquals("ai" to null, letter.author to letter.replyTo)
        assertTrue(c.db.companions().get(ta.id)!!.lastLetterTry != null)
        // The next one is three days on: a run before then writes none.
        assertEquals(3 * 24 * 60, c.letters.own())
        assertEquals(1, c.db.letters().allFor(ta.id).size)
    }

    @Test
    fun dueNoteForLaterThatCouldNotBeSaidIsKeptForAnotherTry() = runBlocking {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        // The companion's service answers 404, so the note can't be brought up yet.
        val base = "http://127.0.0.1:${StandIn.port}/gone/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 7))
        val conversation = c.chat.newConversation(ta)
        val now = System.currentTimeMillis()
        val note = c.db.later().insert(LaterEntity(companionId = ta, conversationId = conversation, what = "问问面试结果",
            createdAt = now - 60_000, dueAt = now - 1, expiresAt = now + 86_400_000))
        assertNotNull(c.later.wake(note))
        assertNotNull(c.db.later().get(note))
    }

    @Test
    fun favoritedMessageIsListedWithItsNote() = runBlocking {
        val ta = companion()
        val conversation = c.chat.newConversation(ta.id)
        c.chat.send(conversation, "记得带伞")
        val message = c.db.messages().forFavorite(conversation).single()
        val saved = c.favorites.save(conversation, setOf(message.id))
        // Saving the same message again keeps one favorite.
        assertEquals(saved.id, c.favorites.save(conversation, setOf(message.id)).id)
        c.favorites.note(saved.id, " 下雨天 ")
        val listed = c.db.favorites().all().single()
        assertEquals("下雨天", listed.note)
        assertEquals("记得带伞", com.ixlavio.cleos.data.FavoriteContent.decode(listed.parts).single().text)
    }
}
