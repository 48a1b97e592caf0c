/*
 * Saves an optional downloaded photo, passes it to the caller's write step, and deletes the saved
 * file when that step does not publish it. Saving and writing both run non-cancellably, and
 * cancellation is checked only between them.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object FeedPhotoCommit {
    data class Result<T>(
        val value: T,
        val published: Boolean,
    )

    suspend fun <T> run(
        photo: DownloadedPhoto?,
        save: suspend (ByteArray, String) -> MessageImage,
        delete: suspend (List<String>) -> Unit,
        write: suspend (List<MessageImage>) -> Result<T>,
    ): T {
        var stored: MessageImage? = null
        var published = false
        try {
            if (photo != null) withContext(NonCancellable) {
                stored = save(photo.bytes, photo.mime)
                    .copy(
                        source = photo.candidate.library.title,
                        credit = photo.candidate.credit.copy(previewNote = photo.previewNote),
                    )
            }
            // A cancellation that arrived during the save surfaces here, which skips the write so
            // the finally block deletes the saved file.
            coroutineContext.ensureActive()
            return withContext(NonCancellable) {
                val result = write(listOfNotNull(stored))
                // Set only after write returns, so if write throws this stays false and the saved
                // image is deleted.
                published = result.published
                result.value
            }
        } finally {
            // A saved image that the write did not publish is deleted again.
            val image = stored
            if (!published && image != null) withContext(NonCancellable) { delete(listOf(image.file)) }
        }
    }
}
