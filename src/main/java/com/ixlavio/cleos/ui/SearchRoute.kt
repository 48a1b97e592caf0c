package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** Search screen. */
@Serializable
object SearchRoute
