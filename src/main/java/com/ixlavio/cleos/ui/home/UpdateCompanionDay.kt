package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.CompanionEntity

/** Writes the computed day number back onto the companion's DB row. */
private suspend fun updateCompanionDay(container: AppContainer, entity: CompanionEntity, day: Long) {
    // copy changes only day; every other field of the row passed in stays as is.
    container.companions.update(entity.id) { it.copy(day = day) }
}
