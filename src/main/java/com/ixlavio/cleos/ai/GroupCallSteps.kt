package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.GroupMessageEntity
import kotlin.jvm.internal.Ref

// The steps of one group-call round, handed to GroupCallRounds.run and GroupCallSpeech.play.

internal fun GroupCalls.heardRound(spoken: MicHeard?, trace: GroupCallTrace, common: AppSettings): suspend () -> String =
    TranscribeTurn(spoken, trace, this, common)::invoke

internal fun GroupCalls.roundBegin(trace: GroupCallTrace, held: GroupChatRepository.CallLease, typed: String?):
    suspend (String, List<Long>) -> List<GroupMessageEntity> = StoreRound(trace, this, held, typed)::invoke

internal fun GroupCalls.roundSpeech(
    held: GroupChatRepository.CallLease, voices: Map<Long, AppSettings>, sound: CallPlayer,
    trace: GroupCallTrace, position: Ref.IntRef,
): suspend (GroupMessageEntity) -> Unit = SpeakSlot(this, held, voices, sound, trace, position)::invoke

internal fun GroupCalls.roundFinish(trace: GroupCallTrace, held: GroupChatRepository.CallLease):
    suspend (List<GroupMessageEntity>) -> Unit = StoreFinish(trace, this, held)::invoke

internal fun synthesizeLine(calls: GroupCalls, trace: GroupCallTrace, slot: GroupMessageEntity, voice: AppSettings):
    suspend (String) -> Pcm = SpeakPipeline(calls, trace, slot, voice)::invoke

internal fun playLine(trace: GroupCallTrace, audio: CallPlayer): suspend (Pcm) -> Unit = PlayStep(trace, audio)::invoke

internal suspend fun storeSpokenLine(
    trace: GroupCallTrace, calls: GroupCalls, lease: GroupChatRepository.CallLease,
    slot: GroupMessageEntity, completed: StringBuilder,
) = StoreStep(trace, calls, lease, slot, completed)()
