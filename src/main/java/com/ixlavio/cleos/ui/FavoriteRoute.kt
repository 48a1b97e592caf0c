package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** A single favorite item, by id. */
@Serializable data class FavoriteRoute(val id: Long)
