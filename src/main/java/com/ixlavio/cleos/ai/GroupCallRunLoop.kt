/*
 * Runs a group call as repeated listen-then-reply rounds. Each round sets the Listening phase and
 * opens the mic, then waits in 15-second slices for an accepted utterance. It launches the reply
 * as a child job and joins it before listening again. A watcher job runs beside the loop and is
 * cancelled when the loop exits, by return, cancellation or error.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 听—答轮转：每收到一段语音或文字就启动一轮回复，并等待这一轮结束。
 * 无人说话时累计空闲时长，超时自动结束通话。
 */
internal suspend fun CoroutineScope.runCallLoop(
    participants: List<Long>,
    calls: GroupCalls,
    mic: CallMic,
    input: CallInput,
    player: CallPlayer,
    settings: AppSettings,
    lease: GroupChatRepository.CallLease,
    voices: Map<Long, AppSettings>,
) {
        val listener = launch { watchCall(calls, mic, player) }
        var idleSeconds = 0
        var rounds = GroupCallRounds(participants)
        try {
            while (isActive) {
                calls.phase(CallPhase.Listening)
                mic.listen()
                var event: CallUtterance? = null
                while (true) {
                    // 每次最多等待 15 秒
                    val received = input.receive(15000L)
                    // Audio the mic does not accept is dropped and listening restarts, and the
                    // idle count stays as it is.
                    if (received is CallUtterance.Audio && !mic.accepts(received.event)) {
                        mic.listen()
                    } else if (received == null) {
                        // Any mic activity resets the count. Otherwise each empty wait adds 15, so
                        // twelve silent waits in a row reach 180 and end the call.
                        idleSeconds = if (mic.muted || mic.held || mic.hearing || mic.typing) 0
                        else idleSeconds + 15
                        if (idleSeconds >= 180) {
                            calls.problem("好一会儿没有说话，通话先结束了")
                            return
                        }
                    } else {
                        event = received
                        break
                    }
                }
                val typed = event
                idleSeconds = 0
                val utterance = (typed as? CallUtterance.Audio)?.event
                val text = (typed as? CallUtterance.Text)?.words
                if (text != null) mic.pause()
                val turn = launch {
                    calls.runCurrentTurn(utterance, mic, rounds, text, settings, lease, voices, player)
                }
                // Storing the job in calls.turn lets code outside this loop reach and cancel the
                // running reply.
                calls.turn = turn
                // 按住说话时立即取消本轮回复
                if (mic.held) turn.cancel()
                try {
                    turn.join()
                } finally {
                    // calls.turn is cleared only if it still holds this job, so a newer turn
                    // stored there is kept. Playback stops however the turn ended.
                    if (calls.turn == turn) calls.turn = null
                    player.stop()
                }
            }
        } finally {
            listener.cancel()
        }
    }
