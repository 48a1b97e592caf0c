/*
 * Clears deferMain only when MainRoute is the current destination and the opening is not
 * Opening.Focus; in every other case the flag is left unchanged.
 */
package com.ixlavio.cleos.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening

private fun deferMainIfMainRoute(
    nav: NavHostController,
    container: AppContainer,
    deferMain: MutableState<Boolean>,
) {
    // An empty back stack gives null, which fails the true comparison.
    val onMain = nav.currentBackStackEntry?.destination?.hasRoute<MainRoute>() == true
    if (onMain) {
        val immersive = container.opening.value is Opening.Focus
        if (!immersive) deferMain.value = false
    }
}
