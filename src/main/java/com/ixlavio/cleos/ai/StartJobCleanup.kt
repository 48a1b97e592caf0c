/*
 * Starts a reply on a group message and, only if that succeeded, deletes its earlier image and
 * audio files, all under NonCancellable so cancellation cannot stop it midway.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.MessageImages
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class StartJobCleanup(private val repository: GroupChatRepository) {
    suspend operator fun invoke(id: Long): Boolean = withContext(NonCancellable) {
        // The message is read before beginReply so its attachments are still known.
        val old = repository.dao.message(id)
        val began = repository.dao.beginReply(id) == 1
        if (began) repository.images.delete(
            MessageImages.decode(old?.images).map { it.file } + listOfNotNull(MessageAudios.decode(old?.audio)?.file),
        )
        began
    }
}
