package com.ixlavio.cleos.ui.home

/**
 * Whose avatar or name a Home action is about: the user (default), the user for this TA only, or the TA.
 */
enum class Who { Me, MeForTa, Ai }
