package com.ixlavio.cleos.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One call at a time owns the microphone and the call audio: a private call or a group call. */
object CallAudioOwnership {
    val slot = Slot()

    class Slot {
        private var owner: Any? = null

        @Synchronized
        fun take(owner: Any): Boolean {
            if (this.owner != null && this.owner !== owner) return false
            this.owner = owner
            return true
        }

        @Synchronized
        fun give(owner: Any) {
            if (this.owner === owner) this.owner = null
        }

        val busy: Boolean @Synchronized get() = owner != null
    }
}

/** The call's job, created not started: when [block] ends, [owner] gives up [slot] and [finish] runs. */
fun ownedCallJob(
    scope: CoroutineScope,
    slot: CallAudioOwnership.Slot,
    owner: Any,
    finish: () -> Unit,
    block: suspend () -> Unit,
): Job = scope.launch(start = CoroutineStart.LAZY) {
    try {
        block()
    } finally {
        slot.give(owner)
        finish()
    }
}
