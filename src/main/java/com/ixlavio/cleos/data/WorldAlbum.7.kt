package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlin.jvm.Volatile
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorldAlbum(
    private val db: AppDatabase,
    private val beforeChange: suspend (Long, Long) -> Unit,
    private val discard: suspend (String) -> Unit,
    private val settings: SettingsRepository?,
) {
    @Volatile
    private var paused = false
    private val lock = Mutex()
    @Volatile
    private var generation = 0L
    @Volatile
    private var removedTas: Set<Long> = emptySet()

    /**
     * Removes [expected] from the album of [ta] under the lock, after checking that the album
     * still holds it unchanged, then deletes its file.
     */
    suspend fun remove(
        ta: Long,
        createdAt: Long,
        revision: Long,
        expected: WorldAlbumPhotoEntity,
    ) {
        // The lock keeps two removals from interleaving their checks and writes.
        lock.withLock {
            val m = "照片已变化，请重新打开"
            allowed(ta, createdAt, revision)
            if (!isMyPhone(ta)) {
                // A photo from another companion's album is refused before anything changes.
                if (expected.companionId != ta) error(m)
                if (db.worldAlbum().photo(expected.id) != expected) error(m)
                beforeChange(ta, expected.id)
                db.withTransaction {
                    allowed(ta, createdAt, revision)
                    // Checked again inside the transaction, because beforeChange ran after the
                    // first check; a changed row aborts the deletion.
                    if (db.worldAlbum().photo(expected.id) != expected)
                        error("Check failed.")
                    db.worldAlbum().deletePhoto(expected.id, ta)
                }
            } else {
                // The own phone's album is kept under -1.
                if (expected.companionId != -1L) error(m)
                // Both id and file must match, so a photo whose file was replaced is refused.
                photos(-1L).firstOrNull { it.id == expected.id && it.file == expected.file }
                    ?: error(m)
                beforeChange(ta, expected.id)
                allowed(ta, createdAt, revision)
                settings!!.update {
                    // These flags are read again inside the update, since they may have changed
                    // after allowed ran.
                    if (paused || ta in removedTas || revision != generation)
                        error("相册或角色已变化，请重新打开")
                    val profile = TaPhoneProfiles.forTa(it.taPhones, -1L)
                    it.copy(taPhones = it.taPhones + ("-1" to profile.removeAlbumPhoto(expected.id)))
                }
            }
            // The file is deleted even if the caller is cancelled.
            withContext(NonCancellable) { discard(expected.file) }
        }
    }
}
