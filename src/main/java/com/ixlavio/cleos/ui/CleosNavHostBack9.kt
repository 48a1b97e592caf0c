package com.ixlavio.cleos.ui

import androidx.navigation.NavHostController

/**
 * Drops the current entry and returns to whatever sits beneath it on the graph back stack.
 */
private fun NavHostController.back() {
    // The Boolean result is ignored, so an empty back stack goes unreported.
    popBackStack()
}
