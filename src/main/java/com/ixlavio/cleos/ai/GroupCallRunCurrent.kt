/*
 * Runs one turn of a group call, spoken or typed: it drops speech the mic rejects, sets Thinking,
 * builds the heard, begin, speech and finish callbacks, and hands them to rounds.run, which also
 * streams transcribed words into user captions. Errors are sorted by exception type into trace
 * records and shown problems, and only a store failure also ends the call.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

suspend fun GroupCalls.runCurrentTurn(
    spoken: MicHeard?,
    input: CallMic,
    rounds: GroupCallRounds,
    typed: String?,
    common: AppSettings,
    held: GroupChatRepository.CallLease,
    voices: Map<Long, AppSettings>,
    sound: CallPlayer,
) {
    val trace = GroupCallTrace(diagnostic)
    try {
        // 话筒不收这段话就不开这一轮
        if (spoken != null && !input.accepts(spoken)) return
        phase(CallPhase.Thinking)
        val heardRound = heardRound(spoken, trace, common)
        val roundBegin = roundBegin(trace, held, typed)

        // 播报回调共用的计数
        val position = Ref.IntRef()
        val roundSpeech = roundSpeech(held, voices, sound, trace, position)
        val roundFinish = roundFinish(trace, held)

        // 转写出的字实时显示为用户字幕
        rounds.run(heardRound, roundBegin, roundSpeech, roundFinish, { words -> updateCaption(words) }, typed)
        trace.complete()
    } catch (e: GroupCallTranscriptionTimeoutException) {
        trace.failure(GroupCallStep.TRANSCRIBE, e)
        problem(e.message!!)
    } catch (e: GroupCallInputException) {
        problem(e.message!!)
    } catch (e: GroupCallPersistenceException) {
        trace.failure(GroupCallStep.STORE, e)
        problem(e.message!!)
        end()
    } catch (e: CancellationException) {
        trace.cancelled()
        throw e
    } catch (e: GroupCallStepException) {
        problem(GroupCallTrace.message(e.step, e.cause as Exception))
    } catch (e: Exception) {
        trace.failure(GroupCallStep.ROUND, e)
        problem("这段话没能处理完，请再说一次；已说完的内容保留在群里")
    }
}

private fun GroupCalls.updateCaption(words: String) {
    // Does nothing when there is no call or it has ended, and a new caption clears any shown
    // problem.
    _state.update { s ->
        if (s != null && s.phase != CallPhase.Ended) s.copy(captions = withCaption(s.captions, words, user = true), problem = null)
        else s
    }
}
