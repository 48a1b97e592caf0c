/*
 * Reopens a chat event stream after a pause when a retryable network error arrives before any
 * event was emitted. Each attempt first checks for cancellation and asks the allowed callback.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Retries a stream on retryable network errors, but only while nothing has been emitted yet. */
class BackgroundRequest(private val pause: suspend (Long) -> Unit = { delay(it) }) {
    // This counter lives on the instance, so every stream from one object shares the retry budget.
    private var retries = 0
    fun stream(open: () -> Flow<ChatEvent>, allowed: suspend () -> Boolean = { true }, onRequest: suspend () -> Unit = {}, onRetry: suspend (Long) -> Unit = {}): Flow<ChatEvent> = flow {
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!allowed()) throw WakeCancelled("执行条件已变化，本次未继续请求模型")
            onRequest(); var received = false
            try { open().collect { received = true; emit(it) }; return@flow }
            catch (e: ChatException) {
                currentCoroutineContext().ensureActive()
                // With two delays, the first failure waits 2000 ms, the second waits 8000 ms, and
                // the third rethrows.
                if (!e.retryableNetwork || received || retries >= DELAYS.size) throw e
                val wait = DELAYS[retries]; retries++; onRetry(wait); pause(wait)
            }
        }
    }
    companion object { private val DELAYS = longArrayOf(2000, 8000) }
}
