package com.ixlavio.cleos.ai

/** Audio focus of a call: held and playing, held back for a while (another app speaks), or lost. */
enum class CallFocusState { Ready, Paused, Lost }

/**
 * Whether the call holds audio focus: [take] asks the system once until [give] hands it back, and
 * focus changes reach [changed] only while it is held.
 */
class CallFocusLease(private val changed: (CallFocusState) -> Unit) {
    private var held = false

    @Synchronized
    fun take(request: () -> Boolean): Boolean {
        if (!held) held = request()
        return held
    }

    @Synchronized
    fun give(abandon: () -> Unit) {
        if (held) abandon()
        held = false
    }

    fun change(state: CallFocusState) {
        if (synchronized(this) { held }) changed(state)
    }
}
