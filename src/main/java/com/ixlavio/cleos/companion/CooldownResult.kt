package com.ixlavio.cleos.companion

/** Whether an intervention may happen now ([InterventionCooldown.checkAndMark]). */
sealed class CooldownResult {
    object Allowed : CooldownResult()
    data class CoolingDown(val remainingSeconds: Long) : CooldownResult()
}
