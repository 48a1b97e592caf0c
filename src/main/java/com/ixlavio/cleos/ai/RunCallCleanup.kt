package com.ixlavio.cleos.ai

import com.ixlavio.cleos.CallService
import kotlin.jvm.internal.Ref

internal fun runCallCleanup(
    calls: GroupCalls,
    input: CallInput,
    lease: Ref.ObjectRef<GroupChatRepository.CallLease?>,
    privateHeld: Ref.BooleanRef,
    microphone: Ref.ObjectRef<CallMic?>,
    audio: Ref.ObjectRef<CallPlayer?>,
    focus: Ref.ObjectRef<Focus?>,
) {
        // 先断开引用，再逐个释放资源；单个释放失败不影响后续步骤
        calls.mic = null
        calls.player = null
        calls.callInput = null
        microphone.element?.let { runCatching { it.stop() } }
        audio.element?.let { runCatching { it.release() } }
        focus.element?.let { runCatching { it.give() } }
        input.close()
        CallService.stop(calls.context)
        // The published level drops to zero once the mic is stopped.
        calls._level.value = 0f
        // The lease and private hold are released only if they were taken, after devices are let
        // go.
        lease.element?.let { calls.groups.releaseCall(it) }
        if (privateHeld.element) calls.chat.releaseGroupCall()
    }
