/*
 * Saves the caption input for one photo through the album store and reports the result through the
 * notice state. When the album is someone else's and the owner id is positive, a public activity
 * entry is also recorded with a short preview of the caption. Cancellation propagates, and other
 * exceptions set a failure notice.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import java.util.concurrent.CancellationException

internal suspend fun saveCaption(
    container: AppContainer,
    ownerId: Long,
    ownerCreatedAt: Long,
    revision: Long,
    photo: WorldAlbumPhotoEntity,
    isMyPhone: Boolean,
    ownerName: String,
    captionInput: MutableState<String>,
    notice: MutableState<String>,
) {
    try {
        container.worldAlbum.caption(ownerId, ownerCreatedAt, revision, photo, captionInput.value)
        notice.value = "说明已保存。"
        if (!isMyPhone && ownerId > 0L) {
            val name = container.settings.current().userName.trim().ifEmpty { "对方" }
            // Collapse whitespace and keep a short preview of the caption.
            val snippet = captionInput.value.replace(Regex("\\s+"), " ").trim().take(24)
            container.worldActivity.recordPublic(
                actorId = 0L,
                actorName = name,
                kind = "phone_album_caption",
                summary = if (snippet.isEmpty()) {
                    "修改了${ownerName}手机相册的照片说明"
                } else {
                    "修改了${ownerName}手机相册的照片说明：「$snippet」"
                },
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        notice.value = "说明未保存，请重新打开相册。"
    }
}
