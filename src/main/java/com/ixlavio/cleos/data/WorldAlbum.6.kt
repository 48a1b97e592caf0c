package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorldAlbum(
    private val db: AppDatabase,
) {
    /**
     * Shared by look and permit so each check and its follow-up run one at a time. The Mutex is
     * not reentrant, so start or action calling back into this album would deadlock.
     */
    private val lock = Mutex()

    // Re-reads a displayed photo inside the album lock immediately before opening it; fails if the
    // photo no longer belongs to this companion or has changed since it was shown.
    suspend fun look(
        ta: Long,
        createdAt: Long,
        revision: Long,
        expected: WorldAlbumPhotoEntity,
        start: () -> Unit,
    ) {
        lock.withLock {
            allowed(ta, createdAt, revision)
            check(expected.companionId == ta && db.worldAlbum().photo(expected.id) == expected) {
                "照片已变化，请重新打开"
            }
            // Runs under the lock, so no permit action can change the photo between the check and
            // opening it.
            start()
        }
    }

    // Runs the action while holding the album lock, once the permit check has passed.
    suspend fun permit(ta: Long, createdAt: Long, revision: Long, action: suspend () -> Unit) {
        lock.withLock {
            allowed(ta, createdAt, revision)
            action()
        }
    }

}
