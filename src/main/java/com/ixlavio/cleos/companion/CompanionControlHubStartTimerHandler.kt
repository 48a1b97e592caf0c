/*
 * Each timer tick rereads current settings and refreshes the hub's overlay state from them.
 */
package com.ixlavio.cleos.companion

internal class CompanionControlHubStartTimerHandler(private val hub: CompanionControlHub) {
  suspend operator fun invoke(tick: Long) {
    val settings = hub.settings.current();
    hub.refreshOverlayStateInternal(settings)
  }
}
