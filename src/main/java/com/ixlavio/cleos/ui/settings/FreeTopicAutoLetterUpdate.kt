package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

/** Turns the companions' own letters on (one every [days] days) or off, and starts their job ([com.ixlavio.cleos.ai.Letters.own]). */
suspend fun updateAutoLetter(container: AppContainer, on: Boolean, days: Int = 3) {
    // Only letterEveryDays changes (0 = no letters); copy keeps every other setting as it was.
    container.settings.update { it.copy(letterEveryDays = if (on) days else 0) }
    container.later.start()
}
