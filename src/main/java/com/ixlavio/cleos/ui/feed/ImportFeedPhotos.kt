/*
 * Adds picked images to the feed draft, which holds its images as one encoded string, keeping the
 * total at nine and deleting this call's imported files if any import fails.
 */
package com.ixlavio.cleos.ui.feed

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages

internal suspend fun importFeedPhotos(picked: List<Uri>, c: AppContainer, draftState: MutableState<String>) {
    val current = MessageImages.decode(draftState.value)
    val imported = mutableListOf<MessageImage>()
    try {
        // With 3 images already in the draft, at most 6 picks are imported.
        picked.take(9 - current.size).forEach { uri ->
            val image = c.images.import(uri, prefix = "feed_draft_")
            imported += MessageImage(image.file, image.width, image.height)
        }
        draftState.value = MessageImages.encode(current + imported) ?: ""
    } catch (error: Exception) {
        c.images.delete(imported.map { it.file })
        throw error
    }
}
