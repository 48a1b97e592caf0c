/*
 * Runs at most one background reply job per session and side, where end false is the start reply
 * and end true the end reply, and tracks each reply's state in the database. Each request and stop
 * first waits for a one-time recovery of start and end replies done in one transaction. A request
 * claims the reply by a conditional write to "running", calls the reader outside any transaction,
 * then stores the result only if nothing it relied on has changed. Stop marks open replies
 * skipped, then cancels their jobs.
 */
package com.ixlavio.cleos.focus

import androidx.room.withTransaction
import com.ixlavio.cleos.ai.FocusCompanionReader
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

class FocusCompanion(
    private val db: AppDatabase,
    private val keyFor: suspend (String) -> String?,
    private val keyRevision: suspend (String) -> String?,
    private val reader: FocusCompanionReader,
    private val scope: CoroutineScope,
) {
    /**
     * Live jobs keyed "id:end"; every read or change happens inside synchronized(jobs), since
     * completion handlers may run on other threads.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Starts at construction; awaiting it first keeps any claim from being made before recovery
     * has run.
     */
    private val recovery = scope.async {
        db.withTransaction {
            db.focus().recoverStartReplies()
            db.focus().recoverEndReplies()
        }
    }

    /**
     * A conditional write that passes the expected current state; request treats a result of 1 as
     * a won claim.
     */
    private suspend fun write(
        id: String,
        end: Boolean,
        expected: String,
        state: String,
        text: String? = null
    ) = if (end) db.focus().endReply(id, expected, state, text)
    else db.focus().startReply(id, expected, state, text)

    fun request(id: String, end: Boolean, retry: Boolean = false) {
        // For example id "s1" with end true gives "s1:true", so a start job and an end job can run
        // side by side.
        val key = "$id:$end"
        synchronized(jobs) {
            if (key !in jobs) {
                lateinit var job: Job
                // LAZY keeps the job from running, and maybe finishing, before it is in the map;
                // otherwise its completion handler could run first and leave a stale entry.
                job = scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        recovery.await()
                        if (!currentCoroutineContext().isActive) return@launch

                        val (claimed, original) = db.withTransaction {
                            val session = db.focus().get(id) ?: return@withTransaction null
                            if (!FocusCompanionRules.canRequest(session, end, retry)) return@withTransaction null
                            val companionId = session.companionId
                                ?: return@withTransaction null.also {
                                    write(id, end, FocusCompanionRules.state(session, end), "failed")
                                }
                            val original = db.companions().get(companionId)
                                ?: return@withTransaction null.also {
                                    write(id, end, FocusCompanionRules.state(session, end), "failed")
                                }
                            val current = FocusCompanionRules.state(session, end)
                            // If another writer changed the state since it was read, no row
                            // matches and the job stops.
                            if (write(id, end, current, "running") != 1) return@withTransaction null
                            session to original
                        } ?: return@launch

                        // A missing key throws here and is caught below, which marks the reply
                        // failed.
                        val base = checkNotNull(keyFor(original.apiBaseUrl))
                        val revision = checkNotNull(keyRevision(original.apiBaseUrl))
                        val text = reader.verified(base, original, claimed, end)

                        // The reply is kept only if session, companion and key are unchanged since the request began.
                        db.withTransaction {
                            // If stop cancelled the job during the read, this throws and the state
                            // stop wrote stays.
                            currentCoroutineContext().ensureActive()
                            val session = db.focus().get(id)
                            val current = db.companions().get(original.id)
                            if (session == null || !FocusCompanionRules.boundary(session, end)
                                || session.companionId != original.id || !same(original, current)
                                || keyRevision(original.apiBaseUrl) != revision
                            ) write(id, end, "running", "skipped")
                            else write(id, end, "running", if (text == null) "silent" else "ready", text)
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so a cancellation is never recorded as a failure.
                        throw e
                    } catch (e: Exception) {
                        // NonCancellable lets this write finish even in a cancelled job; it
                        // applies only while the reply is still running.
                        withContext(NonCancellable) {
                            write(id, end, "running", "failed")
                        }
                    }
                }
                jobs[key] = job
                job.invokeOnCompletion {
                    synchronized(jobs) {
                        // The identity check keeps an old handler from removing a newer job stored
                        // under the same key.
                        if (jobs[key] === job) jobs.remove(key)
                    }
                }
                job.start()
            }
        }
    }

    /**
     * The state changes come before the cancels, so a job still finishing finds its reply no
     * longer running and its conditional final write matches nothing.
     */
    suspend fun stop(id: String) {
        recovery.await()
        db.withTransaction {
            listOf(false, true).forEach { end ->
                val session = db.focus().get(id)
                if (session != null) {
                    val state = FocusCompanionRules.state(session, end)
                    if (state in setOf("pending", "running", "failed")) {
                        write(id, end, state, "skipped")
                    }
                }
            }
        }
        synchronized(jobs) {
            jobs["$id:false"]?.cancel()
            jobs["$id:true"]?.cancel()
        }
    }

    /**
     * Only these fields count as a change; any other companion field may differ and the reply is
     * still kept.
     */
    private fun same(
        original: CompanionEntity,
        current: CompanionEntity?,
    ) = current != null
        && original.id == current.id
        && original.createdAt == current.createdAt
        && original.name == current.name
        && original.persona == current.persona
        && original.apiBaseUrl == current.apiBaseUrl
        && original.apiModel == current.apiModel
}
