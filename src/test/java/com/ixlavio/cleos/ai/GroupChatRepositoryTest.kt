package com.ixlavio.cleos.ai

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupChatRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val secrets = SecretStore(app)
    private val group = GroupChatRepository(db, SettingsRepository(app), secrets, ChatClient(OkHttpClient()),
        Transcriber(OkHttpClient(), secrets), ImageStore(app), CoroutineScope(SupervisorJob() + Dispatchers.IO))
    private val dao = db.groups()
    private val standIn = "http://127.0.0.1:${StandIn.port}/v1"

    @After
    fun close() = db.close()

    private suspend fun tas(base: String, vararg names: String): List<Long> {
        secrets.setKey(base, "key")
        return names.map { db.companions().insert(CompanionEntity(name = it, apiBaseUrl = base, apiModel = "stand-in-chat", createdAt = 0)) }
    }

    private suspend fun settle(id: Long) = withTimeout(30_000) { while (id in group.working.value) delay(50) }

    /** The speakers of each round, oldest first. */
    private suspend fun rounds(id: Long) = dao.history(id, Long.MAX_VALUE, 100).reversed()
        .filter { it.role == "assistant" }.groupBy { it.turnId }.values.map { r -> r.map { it.speakerId } }

    @Test
    fun membersAnswerInTurnAnInvitedMemberFollowsAndDeletionNarrowsTheRound() = runBlocking {
        val (a, b, c) = tas(standIn, "Cleo", "Mira", "Nox")
        val id = group.create("周末", listOf(a, b, c))
        group.send(id, "今天下雨了", emptyList(), group.generation.value)
        settle(id)
        // Two members answer in seat order, the third waits for the next message.
        var rows = dao.history(id, Long.MAX_VALUE, 100).reversed()
        assertEquals(listOf("user", "assistant", "assistant"), rows.map { it.role })
        assertEquals(listOf(a, b), rows.drop(1).map { it.speakerId })
        assertTrue(rows.drop(1).all { it.status == "sent" && it.content.isNotBlank() })
        assertEquals("completed", dao.latestTurn(id)!!.status)

        // The wheel goes on (Nox, then Cleo); a mention asks only that member.
        group.send(id, "明天呢", emptyList(), group.generation.value)
        settle(id)
        group.send(id, "Mira 你说", listOf(b), group.generation.value)
        settle(id)
        assertEquals(listOf(listOf(c, a), listOf(b)), rounds(id).drop(1))

        // The mention left the wheel at Mira; with interjections allowed, the second speaker (Nox)
        // may invite the member not yet heard (Cleo).
        group.updateGroup(id, "周末", true, group.generation.value)
        group.send(id, "invite_group_member 一起来", emptyList(), group.generation.value)
        settle(id)
        assertEquals(listOf(b, c, a), rounds(id).last())
        assertEquals(GroupChatRules.encode(listOf(b, c, a)), dao.latestTurn(id)!!.targets)

        // Deleting one reply keeps the round with the others; deleting the user message removes it.
        val turn = dao.latestTurn(id)!!
        val last = dao.replies(turn.id)
        val createdAt = dao.group(id)!!.createdAt
        group.deleteMessages(group.deletionPlan(id, last[1].id, false, group.generation.value, createdAt))
        assertEquals(GroupChatRules.encode(listOf(b, a)), dao.turn(turn.id)!!.targets)
        group.deleteMessages(group.deletionPlan(id, turn.userMessageId, false, group.generation.value, createdAt))
        assertEquals(null, dao.turn(turn.id))
        rows = dao.history(id, Long.MAX_VALUE, 100)
        assertTrue(rows.none { it.turnId == turn.id || it.id == turn.userMessageId })
    }

    @Test
    fun stopCancelsTheRoundAndRetryAnswersIt() = runBlocking {
        // A port that takes the connection but never answers keeps both replies waiting.
        ServerSocket(0).use { silent ->
            val ids = tas("http://127.0.0.1:${silent.localPort}/v1", "Cleo", "Mira")
            val id = group.create("安静", ids)
            group.send(id, "在吗", emptyList(), group.generation.value)
            withTimeout(10_000) { while (group.streaming.value.isEmpty() && group.progress.value.isEmpty()) delay(20) }
            group.stop(id)
            val turn = dao.latestTurn(id)!!
            assertEquals("cancelled", turn.status)
            assertEquals(listOf("cancelled", "cancelled"), dao.replies(turn.id).map { it.status })

            ids.forEach { db.companions().update(db.companions().get(it)!!.copy(apiBaseUrl = standIn)) }
            secrets.setKey(standIn, "key")
            group.retryTurn(id, turn.id, group.generation.value)
            settle(id)
            assertEquals("completed", dao.turn(turn.id)!!.status)
            assertEquals(listOf("sent", "sent"), dao.replies(turn.id).map { it.status })
        }
    }

    @Test
    fun membershipKeepsTwoToFourMembersAndFormerOnesStayInactive() = runBlocking {
        val (a, b, c) = tas(standIn, "Cleo", "Mira", "Nox")
        val id = group.create("三人", listOf(a, b, c))
        group.setMembers(id, listOf(a, c))
        assertEquals(listOf(a to true, b to false, c to true), dao.members(id).map { it.companionId to it.active })
        assertTrue(runCatching { group.setMembers(id, listOf(a)) }.isFailure)
        assertTrue(runCatching { group.create("一人", listOf(a)) }.isFailure)
        // The rotation only seats active members.
        group.send(id, "你好", emptyList(), group.generation.value)
        settle(id)
        assertEquals(listOf(a, c), dao.replies(dao.latestTurn(id)!!.id).map { it.speakerId })
    }
}
