package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.GroupMessageEntity

import kotlin.jvm.internal.Ref

/**
 * The one call turn's third step: speak one assistant slot with the speaker's voice settings.
 * Advances the shared member counter so each speaker gets its own member trace.
 */
internal class SpeakSlot(
    private val calls: GroupCalls, private val lease: GroupChatRepository.CallLease,
    private val voices: Map<Long, AppSettings>, private val sound: CallPlayer,
    private val trace: GroupCallTrace, private val position: Ref.IntRef,
) {
    suspend operator fun invoke(slot: GroupMessageEntity) {
        // An assistant slot must name a speaker, or this throws.
        val speakerId = requireNotNull(slot.speakerId)
        // getValue throws when that speaker has no voice settings.
        val voice = voices.getValue(speakerId)
        // Incremented before tracing, so each slot's member trace gets a position one past the
        // previous.
        position.element += 1
        val memberTrace = trace.member(position.element)
        calls.speak(lease, slot, voice, sound, memberTrace)
    }
}
