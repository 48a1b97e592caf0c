/*
 * Pairs a share callback with one companion chosen at construction, so calling it with no
 * arguments shares that companion.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.data.db.CompanionEntity

/** Hands [comp] to [onShareToCompanion]. */
private class ShareToCompanionMenuAction(
    private val onShareToCompanion: (CompanionEntity) -> Unit,
    private val comp: CompanionEntity,
) : () -> Unit {
    override fun invoke() {
        onShareToCompanion(comp)
    }
}
