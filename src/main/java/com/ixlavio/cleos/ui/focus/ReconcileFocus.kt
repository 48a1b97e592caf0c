/*
 * A suspending call that runs the focus component's reconcile step and nothing else.
 */
package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.AppContainer

suspend fun reconcileFocus(c: AppContainer) {
    c.focus.reconcile()
}
