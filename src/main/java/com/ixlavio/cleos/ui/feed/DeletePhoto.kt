package com.ixlavio.cleos.ui.feed

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MessageImage

/** Delete the file behind a draft photo. */
suspend fun deletePhoto(c: AppContainer, img: MessageImage) {
    // Removes only the file, not the photo's entry in the draft.
    c.images.delete(listOf(img.file))
}
