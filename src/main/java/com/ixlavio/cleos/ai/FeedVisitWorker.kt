/*
 * Runs one feed visit for the companion id given in the work input, then schedules the next visit
 * when the run returns a value. Other failures end as a retry, while a cancellation is rethrown.
 */
package com.ixlavio.cleos.ai

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.ixlavio.cleos.CleosApp
import java.util.concurrent.CancellationException

class FeedVisitWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val companion = inputData.getLong("companion", -1L)
        // A missing id reads as -1. Any id of zero or below ends as success, so WorkManager does
        // not retry it.
        if (companion <= 0L) return Result.success()
        val visits = (applicationContext as CleosApp).container.feedVisits
        return try {
            // enqueueNext is called only when run returns non-null, and it receives that value.
            visits.run(companion)?.let { visits.enqueueNext(companion, it) }
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so that a stopped worker is not turned into a retry by the catch below.
            throw e
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
