package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState

/** Shows a reported problem, if any, as the voice hint. */
internal class ShowProblemHandler(
    private val voiceHint: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(problem: String?) {
        // A null problem leaves the current voice hint as it is rather than clearing it.
        problem?.let { voiceHint.value = it }
    }
}
