package com.ixlavio.cleos.ui.chat

import kotlinx.coroutines.CoroutineScope

/**
 * Reports a problem from editing a message.
 */
internal class EditProblemNotifier(private val done: (String) -> Unit, private val problem: String) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Reports unconditionally, whatever conversation is now shown, unlike RetryProblemNotifier.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = done(problem)
}
