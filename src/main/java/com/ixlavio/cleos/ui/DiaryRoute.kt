package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/**
 * A diary, by [id].
 *
 * [secret] marks the secret-diary variant of the route; defaults to false.
 *
 * [initialDay], when non-null, is the day to open the diary at, as epoch
 * millis. Defaults to null = no day preselected.
 */
@Serializable
data class DiaryRoute(val id: Long, val secret: Boolean = false, val initialDay: Long? = null)
