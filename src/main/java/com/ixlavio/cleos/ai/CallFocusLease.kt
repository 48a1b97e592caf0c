package com.ixlavio.cleos.ai

/** Whether focus is held; changes are reported to [changed] only while it is. */
class CallFocusLease(private val changed: (CallFocusState) -> Unit) {
    private var held = false

    /** Runs the system request [block] unless focus is already held; returns whether it is held now. */
    @Synchronized
    fun take(block: () -> Boolean): Boolean {
        if (!held) held = block()
        return held
    }

    /** Gives focus back through [block], once. */
    @Synchronized
    fun give(block: () -> Unit) {
        if (!held) return
        held = false
        block()
    }

    fun change(state: CallFocusState) {
        if (synchronized(this) { held }) changed(state)
    }
}
