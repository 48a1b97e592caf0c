package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

/** Wall clock that re-ticks every 30s. */
@Composable
fun rememberNow(): State<Long> = produceState(System.currentTimeMillis()) {
    while (true) {
        // A letter can appear up to 30s after its deliverAt.
        delay(30_000)
        value = System.currentTimeMillis()
    }
}
