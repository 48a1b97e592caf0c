/*
 * When invoked, stores the id of one captured photo into a shared selection state, so each photo
 * can get its own callback that marks it as selected.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity

private class SelectPhotoAction(
    private val photo: WorldAlbumPhotoEntity,
    private val selectedPhotoId: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        selectedPhotoId.value = photo.id
    }
}
