/*
 * Suspends until the given deferred answer completes, then returns that answer.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.awaitAnswer(
    answer: CompletableDeferred<ChatRepository.Answer>,
): ChatRepository.Answer = answer.await()
