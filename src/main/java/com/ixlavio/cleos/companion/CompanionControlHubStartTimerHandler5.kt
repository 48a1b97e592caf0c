package com.ixlavio.cleos.companion

internal class CompanionControlHubStartTimerHandler5(private val hub: CompanionControlHub) {
  /**
   * The tick value is ignored; each tick refreshes from current settings.
   */
  suspend operator fun invoke(l: Long) {
    val settings = hub.settings.current();
    hub.refreshOverlayStateInternal(settings)
  }
}
