/*
 * Runs one conversational round at a time for a fixed, rotating list of participant ids. Each
 * round gets text from typed input or a time-limited transcription, then calls begin with an order
 * from GroupCallRules.order and the round index. It then responds to each returned item. Finish
 * then runs on those items whatever happened.
 */
package com.ixlavio.cleos.ai

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GroupCallRounds(
    participants: List<Long>,
    private val transcriptionTimeoutMs: Long = GroupCallRules.TRANSCRIBE_TIMEOUT_MS,
) {
    /**
     * Copied, so later changes to the caller's list cannot alter the rotation.
     */
    internal val ids: List<Long> = participants.toList()
    internal var index: Int = 0
    /**
     * Serializes whole rounds, so the index and one round's begin and finish never interleave with
     * another's.
     */
    private val gate = Mutex()

    init {
        GroupCallRules.selected(ids, ids.toSet())
    }

    suspend fun <T> run(
        transcribe: suspend () -> String,
        begin: suspend (String, List<Long>) -> List<T>,
        respond: suspend (T) -> Unit,
        finish: suspend (List<T>) -> Unit,
        onHeard: (String) -> Unit = {},
        typedWords: String? = null,
    ): Unit = gate.withLock {
        coroutineContext.ensureActive()
        val prefixed = typedWords
            ?: withTimeoutOrNull(transcriptionTimeoutMs) { transcribe() }
            ?: throw GroupCallTranscriptionTimeoutException()
        // Keeps only the text after the first newline; with no newline, substringAfter returns the
        // whole string.
        val words = GroupCallRules.userWords(prefixed, typedWords != null).substringAfter('\n')
        coroutineContext.ensureActive()
        onHeard(words)
        var rollback: List<T>? = null
        var failure: Throwable? = null
        try {
            // Begin and the index advance run without cancellation, so a started round always also
            // moves the rotation on.
            durable {
                rollback = begin(words, GroupCallRules.order(ids, index))
                // Wraps to 0 at Int.MAX_VALUE instead of overflowing to a negative index.
                index = if (index == Integer.MAX_VALUE) 0 else index + 1
            }
            for (slot in requireNotNull(rollback)) {
                coroutineContext.ensureActive()
                respond(slot)
            }
        } catch (error: Throwable) {
            // Any failure, cancellation included, is held so finish can still run before it is
            // rethrown.
            failure = error
        }
        // Whatever began is always finished, even after a failure or cancellation.
        rollback?.let { saved -> durable { finish(saved) } }
        failure?.let { throw it }
    }

    /** Runs [block] without cancellation; unexpected failures become [GroupCallPersistenceException]. */
    private suspend fun <T> durable(block: suspend () -> T): T = withContext(NonCancellable) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: GroupCallPersistenceException) {
            throw error
        } catch (error: Exception) {
            // Only Exception subclasses are wrapped; Errors pass through unchanged.
            throw GroupCallPersistenceException(error)
        }
    }
}
