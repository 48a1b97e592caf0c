package com.ixlavio.cleos.ui.home

import com.ixlavio.cleos.AppContainer

/** Removes a companion: stops its chat replies, forgets it in the world album, then deletes the row. */
internal suspend fun removeCompanion(container: AppContainer, id: Long) {
    // The row is deleted last, after chat and the world album have dropped this id.
    container.chat.stopRepliesOf(id)
    container.worldAlbum.forget(id)
    container.companions.delete(id)
}
