package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** Per-companion persona detail. */
@Serializable
data class PersonaRoute(val companionId: Long)
