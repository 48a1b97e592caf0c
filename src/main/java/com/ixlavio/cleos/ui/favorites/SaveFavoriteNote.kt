/*
 * Stores the note text held in noteState as the note of favorite id, reading it when run is
 * called.
 */
package com.ixlavio.cleos.ui.favorites

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer

internal class SaveFavoriteNote(
    private val container: AppContainer,
    private val id: Long,
    private val noteState: MutableState<String>,
) {
    suspend fun run() {
        container.favorites.note(id, noteState.value)
    }
}
