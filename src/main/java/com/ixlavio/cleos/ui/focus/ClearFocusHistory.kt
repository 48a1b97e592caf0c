/*
 * A suspending wrapper that hands history clearing to the container's focus component.
 */
package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.AppContainer

suspend fun clearFocusHistory(c: AppContainer) {
    c.focus.clearHistory()
}
