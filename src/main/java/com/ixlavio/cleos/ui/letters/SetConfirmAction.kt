/*
 * Zero-argument callback that, when run, stores its letter in the shared confirm state.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.LetterEntity

internal class SetConfirmAction(
    private val letter: LetterEntity,
    private val confirm: MutableState<LetterEntity?>,
) : () -> Unit {
    override fun invoke() { confirm.value = letter }
}
