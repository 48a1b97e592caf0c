package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** Settings. [page] optionally names a specific page to open. */
@Serializable
data class SettingsRoute(val page: String? = null)
