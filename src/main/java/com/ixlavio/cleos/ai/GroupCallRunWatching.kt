/*
 * Polls the call every 50 ms until the coroutine is cancelled. A failed mic ends the call, and the
 * level shows the player while Speaking and the mic otherwise. The phase flips between Listening
 * and Hearing as the mic detects voice.
 */
package com.ixlavio.cleos.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.watchCall(calls: GroupCalls, input: CallMic, sound: CallPlayer) {
    while (isActive) {
        // 话筒失效就结束通话
        if (input.failed) {
            calls.problem("话筒连接中断，通话已结束，请重新拨打")
            calls.end()
            return
        }
        // 播报时显示播放电平，其余时候显示话筒电平
        val speaking = calls._state.value?.phase == CallPhase.Speaking
        calls._level.value = if (speaking) sound.level else input.level
        // 按话筒是否听到人声在 Listening 与 Hearing 之间切换
        calls._state.update { s ->
            when {
                // Typing blocks entering Hearing but not leaving it.
                s != null && s.phase == CallPhase.Listening && !s.typing && input.hearing ->
                    s.copy(phase = CallPhase.Hearing)
                s != null && s.phase == CallPhase.Hearing && !input.hearing ->
                    s.copy(phase = CallPhase.Listening)
                else -> s
            }
        }
        delay(50)
    }
}
