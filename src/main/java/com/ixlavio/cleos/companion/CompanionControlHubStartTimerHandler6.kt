/*
 * Each received long value rereads current settings and refreshes the hub's overlay state from
 * them.
 */
package com.ixlavio.cleos.companion

private class CompanionControlHubStartTimerHandler6(private val hub: CompanionControlHub) {
  suspend operator fun invoke(l: Long) {
    val settings = hub.settings.current();
    hub.refreshOverlayStateInternal(settings)
  }
}
