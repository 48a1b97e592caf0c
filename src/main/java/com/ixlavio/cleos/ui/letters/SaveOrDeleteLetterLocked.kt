package com.ixlavio.cleos.ui.letters

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Takes the lock, decides save vs. delete, and runs it inside
 * `runCatching` so a failed write is swallowed.
 */
internal suspend fun saveOrDeleteLocked(
    lock: Mutex,
    row: LetterEntity,
    companionId: Long,
    title: String,
    editBody: String,
    container: AppContainer,
) = lock.withLock {
    // Failures come back in the returned Result instead of being thrown, and the lock is released
    // either way.
    runCatching {
        // Keep the letter if either the title or the body has text; otherwise delete it.
        if (title.isNotBlank() || editBody.isNotBlank()) {
            container.instantLetters.save(row.id, companionId, title, editBody)
        } else {
            // Whitespace-only text counts as empty.
            container.letters.delete(row.id)
        }
    }
}
