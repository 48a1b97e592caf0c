/*
 * Wraps a single message in a callback that reuses the shared saveFavorite routine with the
 * caller's state holders.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.MessageEntity

/** Saves just this one message — not a highlighted range — as a favorite. */
private class SaveFavoriteAction(
    private val m: MessageEntity,
    private val c: AppContainer,
    private val state: State<ChatUiState>,
    private val savingFavorite: MutableState<Boolean>,
    private val voiceHint: MutableState<String?>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    /**
     * The id set passed last is built fresh with only this message, so it does not come from the
     * current selection.
     */
    override fun invoke() = saveFavorite(
        c, state, savingFavorite, voiceHint, selecting, selected, setOf(m.id),
    )
}
