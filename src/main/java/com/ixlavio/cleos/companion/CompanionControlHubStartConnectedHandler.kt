/*
 * Whenever true arrives, rereads current settings, refreshes the hub's overlay state from them,
 * then raises the desktop island.
 */
package com.ixlavio.cleos.companion

internal class CompanionControlHubStartConnectedHandler(private val hub: CompanionControlHub) {
  suspend operator fun invoke(connected: Boolean) {
    // A false value leaves the overlay untouched.
    if (connected) {
      val settings = hub.settings.current();
      hub.refreshOverlayStateInternal(settings)
      hub.overlayController.bringDesktopIslandToFront()
    }
  }
}
