/*
 * Each entity list received triggers a reread of current settings and a refresh of the hub's
 * overlay state from those settings.
 */
package com.ixlavio.cleos.companion

import com.ixlavio.cleos.data.db.CompanionEntity

internal class CompanionControlHubStartEntitiesHandler(private val hub: CompanionControlHub) {
  suspend operator fun invoke(list: List<CompanionEntity>) {
    val settings = hub.settings.current();
    hub.refreshOverlayStateInternal(settings)
  }
}
