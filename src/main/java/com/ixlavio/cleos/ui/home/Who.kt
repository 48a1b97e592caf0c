package com.ixlavio.cleos.ui.home

/**
 * As a private top-level declaration, this enum is visible only inside this file.
 */
private enum class Who { Me, MeForTa, Ai }
