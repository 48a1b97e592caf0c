package com.ixlavio.cleos.ui

import kotlinx.serialization.Serializable

/** A focus session. `null` = unattached to a task. */
@Serializable data class FocusRoute(val taskId: Long? = null)
