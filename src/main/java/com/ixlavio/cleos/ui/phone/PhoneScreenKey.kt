package com.ixlavio.cleos.ui.phone

// Identifies which (taId, app, locked) combination is shown.
internal data class PhoneScreenKey(
    val taId: Long,
    val app: PhoneApp?,
    val locked: Boolean,
)
