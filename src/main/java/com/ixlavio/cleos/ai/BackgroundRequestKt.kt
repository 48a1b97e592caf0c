@file:JvmName("BackgroundRequestKt")

package com.ixlavio.cleos.ai

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

// If the caller is cancelled before the result is complete, the request is
// cancelled and joined before the cancellation is rethrown.
suspend fun <T> awaitBackgroundResult(result: CompletableDeferred<T>, request: Job, onStopped: () -> Unit = {}): T = try {
    result.await()
} catch (e: CancellationException) {
    // If the result already completed, rethrow without stopping the request.
    if (result.isCompleted) throw e
    // NonCancellable lets cancelAndJoin suspend even though the caller is already cancelled.
    withContext(NonCancellable) { request.cancelAndJoin(); onStopped() }
    throw e
}
