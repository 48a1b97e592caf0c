/*
 * Speaks one slot's reply in a group call by passing its traced event stream, line synthesis and
 * playback into GroupCallSpeech.play. Each started line sets the Speaking phase, and each finished
 * line goes to speechTextFinished.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlin.jvm.internal.Ref

internal suspend fun speakOk(
    trace: GroupCallTrace,
    calls: GroupCalls,
    lease: GroupChatRepository.CallLease,
    slot: GroupMessageEntity,
    voice: AppSettings,
    audio: CallPlayer,
    unfinished: Ref.ObjectRef<String>,
    completed: StringBuilder,
): Boolean {
    GroupCallSpeech.play(trace.model { speakEvents(calls, lease, slot) },
        synthesizeLine(calls, trace, slot, voice),
        playLine(trace, audio),
        { text ->
            trace.firstPlayback()
            // Holds the line being played until the finished callback clears it.
            unfinished.element = text
            calls.phase(CallPhase.Speaking, slot.speakerId, text)
        },
        { text ->
            speechTextFinished(completed, unfinished, trace, calls, lease, slot, text)
        })
    return true
}
