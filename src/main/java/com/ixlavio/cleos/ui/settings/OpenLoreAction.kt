/*
 * Binds a lore entry to an open callback and passes its id when invoked.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.db.LoreEntity

internal class OpenLoreAction(private val onOpen: (Long) -> Unit, private val e: LoreEntity) : () -> Unit {
    override fun invoke() {
        onOpen(e.id)
    }
}
