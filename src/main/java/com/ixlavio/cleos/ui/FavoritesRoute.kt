package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** All favorites. */
@Serializable object FavoritesRoute
