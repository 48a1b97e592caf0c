package com.ixlavio.cleos.ai

import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.FeedComment
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FeedPostEntity
import com.ixlavio.cleos.data.db.WakeActivityEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedVisitsTest {
    private val app = ApplicationProvider.getApplicationContext<CleosApp>()
    private val c = app.container

    /** Visits and a user's post (through the chat, which starts Later) use WorkManager, as the app starts it. */
    @Before
    fun workManager() {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
    }

    @Test
    fun appStartSchedulesTheFirstVisitOnce() = runBlocking {
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = "", apiModel = "m",
            createdAt = 0, feedVisitEnabled = true))
        c.feedVisits.start()
        c.feedVisits.start()
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed-visit-$ta").get().single().state)
    }

    @Test
    fun companionVisitCommentsOnTheUsersPost() = runBlocking {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        c.secrets.setKey(base, "key")
        c.httpPermissions.set("http://127.0.0.1:${StandIn.port}", true)
        val ta = c.db.companions().insert(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, feedVisitEnabled = true, feedVisitQuietOn = false))
        val post = c.feed.publish("今天去看海了")
        assertNotNull(c.feedVisits.run(ta))
        val row = c.db.feed().get(post)!!
        val comment = FeedComments.decode(row.comments).single()
        assertEquals(ta, comment.authorId)
        assertTrue(comment.content.startsWith("听到你说"))
        assertEquals(WakeActivityEntity.ACTED, c.db.wakeActivities().observe(ta).first().single().status)
        // seen now: the next visit finds nothing to answer
        assertTrue(FeedVisitRules.targets(listOf(row), ta, System.currentTimeMillis()).isEmpty())
    }

    @Test
    fun targetsAreTheUnseenPostsAndTheCommentsMeantForTheCompanion() {
        val now = System.currentTimeMillis()
        fun post(id: Long, author: Long, vararg comments: FeedComment, seen: List<String>? = null, at: Long = now) =
            FeedPostEntity(id, author, "p$id", at, comments = FeedComments.encode(comments.toList())).let { p ->
                if (seen == null) p else p.copy(interactions = seen.fold(FeedInteractions.record(p, 7, null, false)) { json, r ->
                    FeedInteractions.record(p.copy(interactions = json), 7, r, false) })
            }
        val user = FeedComment("u", 0, "user root", 1)
        val other = FeedComment("o", 9, "other TA root", 2)
        val mine = FeedComment("m", 7, "mine", 3, replyTo = "u")
        val reply = FeedComment("r", 8, "reply to mine", 4, replyTo = "m")
        val targets = FeedVisitRules.targets(listOf(
            post(1, 0, seen = emptyList()),                              // seen, nothing new
            post(2, 0, user, other, seen = emptyList()),                 // the user's root comment
            post(3, 0, user, other, mine, reply, seen = listOf("u")),    // a reply to its comment
            post(4, 0, user, mine, reply, seen = listOf("u", "r")),      // all reviewed
            post(5, 8),                                                  // never seen
            post(6, 7, other, seen = emptyList()),                       // a comment on its own post
            post(7, 7),                                                  // its own post itself
            post(8, 0, at = now - FeedVisitRules.WINDOW_MS - 1),          // too old
        ), 7, now)
        assertEquals(listOf(2L to "u", 3L to "r", 5L to null, 6L to "o"), targets.map { it.post.id to it.replyTo }.sortedBy { it.first })
    }
}
