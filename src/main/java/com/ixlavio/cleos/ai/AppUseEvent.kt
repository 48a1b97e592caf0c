package com.ixlavio.cleos.ai

/** One app-use event, as fed to [AppUse.estimate]. */
data class AppUseEvent(
    val at: Long,
    val kind: Kind,
    val packageName: String = "",
    val activity: String = ""
) {
    /**
     * On/Off set screen state; Unlock/Lock set lock state.
     */
    enum class Kind { Resume, Pause, Stop, On, Off, Unlock, Lock, Shutdown, Startup }
}
