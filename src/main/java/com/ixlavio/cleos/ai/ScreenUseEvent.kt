/*
 * A timestamped screen, lock or power change replayed by ScreenUse.estimate.
 */
package com.ixlavio.cleos.ai

data class ScreenUseEvent(
    val at: Long,
    val kind: Kind,
) {
    enum class Kind { On, Off, Unlock, Lock, Shutdown, Startup }
}
