package com.ixlavio.cleos.ui.chat

import kotlinx.coroutines.CoroutineScope

/**
 * Reports a problem from a retry, but only while the same conversation is still shown.
 */
internal class RetryProblemNotifier(
    private val model: ChatViewModel,
    private val id: Long,
    private val done: (String) -> Unit,
    private val problem: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Compared when this runs, not when built, so switching conversations in between silences
        // the report.
        if (model.conversationId.value == id) done(problem)
    }
}
