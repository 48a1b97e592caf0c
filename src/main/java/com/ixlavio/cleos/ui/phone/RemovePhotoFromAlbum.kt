/*
 * Removes one photo from an owner's album through the container's album store and reports the
 * result through the notice state. If the album belongs to someone else with a positive id, a
 * successful removal also records a public activity entry. Cancellation is rethrown, and any other
 * exception sets a reopen message.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import java.util.concurrent.CancellationException

internal suspend fun removePhotoFromAlbum(
    container: AppContainer,
    ownerId: Long,
    ownerCreatedAt: Long,
    revision: Long,
    photo: WorldAlbumPhotoEntity,
    isMyPhone: Boolean,
    ownerName: String,
    notice: MutableState<String>,
) {
    try {
        container.worldAlbum.remove(ownerId, ownerCreatedAt, revision, photo)
        notice.value = "已从相册移除。"
        // The actor name is the current user's trimmed name, or a fallback label if that name is
        // blank.
        if (!isMyPhone && ownerId > 0L) {
            val name = container.settings.current().userName.trim().ifEmpty { "对方" }
            container.worldActivity.recordPublic(
                actorId = 0L,
                actorName = name,
                kind = "phone_album_delete",
                summary = "删掉了${ownerName}手机相册里的一张照片",
            )
        }
    } catch (error: CancellationException) {
        // This catch must come before the general Exception catch, because CancellationException
        // is a subclass of Exception and would otherwise be swallowed.
        throw error
    } catch (error: Exception) {
        notice.value = "相册已变化，请重新打开后操作。"
    }
}
