/*
 * Private wrapper that hands one turn's reply to speak, passing every argument through unchanged
 * and in the same order.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import kotlinx.coroutines.Job

/** Speak the reply for this turn. */
private suspend fun Calls.talkSpeak(
    conversationId: Long,
    callId: Long,
    settings: AppSettings,
    name: String,
    player: CallPlayer,
    ringing: Job,
    since: Long,
    instruction: String?,
    greeting: Boolean,
) {
    // ringing is typed non-null here, so callers must already have a ring job running or finished
    // before speaking.
    speak(conversationId, callId, settings, name, player, ringing, since, instruction, greeting)
}
