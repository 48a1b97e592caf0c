package com.ixlavio.cleos.ai

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.FeedVisitStateEntity
import com.ixlavio.cleos.data.db.WakeActivityEntity
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * Companions' scheduled feed visits: [run] makes one visit when it is due (feed visits on, outside
 * the quiet hours, within the level's daily attempts, at most one post a day) and answers when the
 * next is due; [enqueueNext] schedules [FeedVisitWorker] for then.
 */
class FeedVisits(
    private val context: Context,
    private val db: AppDatabase,
    private val ai: FeedAi,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    val activities = WakeActivities(db, clock)

    /** The time of the next visit, or null when the companion makes no more visits. */
    suspend fun run(companion: Long): Long? {
        val ta = db.companions().get(companion)?.takeIf { it.feedVisitEnabled } ?: return null
        val now = clock()
        val level = FreeTopicRules.level(ta.feedVisitLevel)
        val next = now + interval(ta.feedVisitLevel)
        val at = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
        if (FreeTopicRules.quiet(at, ta.feedVisitQuietOn, FreeTopicRules.minute(ta.feedVisitQuietStart, 1380), FreeTopicRules.minute(ta.feedVisitQuietEnd, 480))) return next
        val day = at.toLocalDate().toEpochDay()
        val state = db.feedVisits().get(companion) ?: FeedVisitStateEntity(companion, now).also { db.feedVisits().put(it) }
        if (db.feedVisits().claim(companion, state.nextAt, next, day, level.dailyMax) != 1) {
            // Another run moved the schedule (it schedules on), or today's attempts are used up.
            return if (state.attemptDay == day && state.attempts >= level.dailyMax) next.coerceAtLeast(at.toLocalDate().plusDays(1).atStartOfDay(at.zone).toInstant().toEpochMilli()) else null
        }
        val activity = Ref.ObjectRef<Long?>()
        val requested = Ref.BooleanRef()
        val result = try {
            ai.visit(
                companion, ta.feedVisitPosts && (state.attemptDay != day || state.posts < 1), ta.feedVisitNews,
                FeedVisitsBegin(activity, this, companion)::begin, FeedVisitsRequest(requested, this, activity)::request,
                { wait -> activity.element?.let { db.wakeActivities().phase(it, "网络重试（${wait / 1000} 秒后）") } },
                { db.feedVisits().posted(companion, next, day) == 1 },
            )
        } catch (e: Exception) {
            activities.finish(activity.element, WakeActivityEntity.FAILED, e.message.orEmpty().take(200))
            throw e
        }
        activities.finish(activity.element, if (result.changed) WakeActivityEntity.ACTED else WakeActivityEntity.QUIET, if (requested.element) "看过朋友圈" else "")
        return next
    }

    /**
     * When the app starts: schedules each visiting companion's next visit unless one is scheduled,
     * at the time planned, or the first one a visit interval from now.
     */
    suspend fun start() = db.companions().all().filter { it.feedVisitEnabled }.forEach { ta ->
        enqueueNext(ta.id, db.feedVisits().get(ta.id)?.nextAt ?: (clock() + interval(ta.feedVisitLevel)), ExistingWorkPolicy.KEEP)
    }

    /** A random wait between two visits at visit level [level]. */
    private fun interval(level: Int) = FreeTopicRules.level(level).let { TimeUnit.MINUTES.toMillis(Random.nextLong(it.minMinutes.toLong(), it.maxMinutes + 1L)) }

    /** Schedules the visit of [companion] at [at] (after the running one, if any). */
    fun enqueueNext(companion: Long, at: Long, policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE) {
        val work = OneTimeWorkRequestBuilder<FeedVisitWorker>()
            .setInitialDelay((at - clock()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("companion" to companion))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("feed-visit-$companion", policy, work)
    }
}
