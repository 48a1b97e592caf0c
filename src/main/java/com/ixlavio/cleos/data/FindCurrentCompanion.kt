package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.CompanionEntity

/**
 * Resolve which companion is "current" from a list, given the ID we'd
 * like to use. Falls back to the first entry when the requested ID is
 * null or isn't present.
 */
internal fun findCurrentCompanion(
    list: List<CompanionEntity>,
    id: Long?,
): CompanionEntity? = list.firstOrNull { id != null && it.id == id } ?: list.firstOrNull()
