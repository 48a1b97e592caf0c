package com.ixlavio.cleos.ui.settings

/**
 * Being const, it is usable in annotations and constant expressions.
 */
const val PERSONA_LIMIT = 30000
