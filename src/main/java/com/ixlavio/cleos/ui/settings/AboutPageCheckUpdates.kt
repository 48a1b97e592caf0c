/*
 * Asks the given Updates object to run a check, passing true.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.Updates

suspend fun checkUpdatesForAboutPage(updates: Updates) {
    updates.check(true)
}
