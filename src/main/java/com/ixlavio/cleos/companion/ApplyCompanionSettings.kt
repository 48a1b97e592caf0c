package com.ixlavio.cleos.companion

import com.ixlavio.cleos.data.AppSettings

/**
 * Caches the companion control config from [settings] and refreshes the overlay state.
 */
internal suspend fun CompanionControlHub.applyCompanionSettings(settings: AppSettings) {
    // Cached before the refresh runs, from the same settings.
    cachedConfig = settings.companionControl
    refreshOverlayStateInternal(settings)
}
