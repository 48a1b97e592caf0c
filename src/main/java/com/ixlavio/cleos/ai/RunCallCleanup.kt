/*
 * Tears down a group call. It first detaches mic, player and input from calls, then stops or
 * releases each resource. It stops the call service, zeroes the level, and releases the group
 * lease and the private hold when present.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.CallService

internal fun runCallCleanup(
    calls: GroupCalls,
    input: CallInput,
    lease: GroupChatRepository.CallLease?,
    privateHeld: Boolean,
    microphone: CallMic?,
    audio: CallPlayer?,
    focus: Focus?,
) {
        // 先断开引用，再逐个释放资源；单个释放失败不影响后续步骤
        calls.mic = null
        calls.player = null
        calls.callInput = null
        microphone?.let { runCatching { it.stop() } }
        audio?.let { runCatching { it.release() } }
        focus?.let { runCatching { it.give() } }
        input.close()
        CallService.stop(calls.context)
        calls._level.value = 0f
        lease?.let { calls.groups.releaseCall(it) }
        if (privateHeld) calls.chat.releaseGroupCall()
    }
