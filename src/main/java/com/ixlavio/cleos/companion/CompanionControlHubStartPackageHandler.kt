/*
 * Raises the desktop island whenever the reported package belongs to another app.
 */
package com.ixlavio.cleos.companion

internal class CompanionControlHubStartPackageHandler(private val hub: CompanionControlHub) {
  suspend operator fun invoke(pkg: String) {
    // Blank names and this app's own package are skipped.
    if (pkg.isNotBlank() && pkg != hub.context.packageName) {
      hub.overlayController.bringDesktopIslandToFront()
    }
  }
}
