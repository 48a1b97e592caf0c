/*
 * Deletes a conversation and returns the media file names referenced by its message images, audio
 * and archived versions, for the caller to remove.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.ChatVersions
import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.MessageImages

internal suspend fun ChatRepository.deleteConversationRows(id: Long): List<String> {
    val images =
        db.messages().imagesIn(id).flatMap { MessageImages.decode(it) }
            .map { att -> att.file }
    val audios =
        db.messages().audioIn(id).mapNotNull { MessageAudios.decode(it)?.file }
    val versions =
        ChatVersions.media(
            db.chatVersions().archivedIn(id).map { it.message },
        )
    // File names are collected before the delete, while those rows can still be read.
    val files = images + audios + versions
    db.conversations().delete(id)
    return files
}
