package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** The full feed list. */
@Serializable object FeedRoute
