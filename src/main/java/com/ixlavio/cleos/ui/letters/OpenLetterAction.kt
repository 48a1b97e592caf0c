/*
 * Zero-argument callback that passes its letter's id to the onOpen handler.
 */
package com.ixlavio.cleos.ui.letters

import com.ixlavio.cleos.data.db.LetterEntity

internal class OpenLetterAction(
    private val onOpen: (Long) -> Unit,
    private val letter: LetterEntity,
) : () -> Unit {
    override fun invoke() = onOpen(letter.id)
}
