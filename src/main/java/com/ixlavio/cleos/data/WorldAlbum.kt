package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import java.util.UUID

class WorldAlbum(private val db: AppDatabase, private val images: ImageStore,
    private val beforeChange: suspend (Long, Long) -> Unit,
    private val discard: suspend (String) -> Unit,
    private val settings: SettingsRepository? = null) {
    @Volatile private var paused = false
    private val lock = Mutex()
    /**
     * A random start makes revisions from another instance unlikely to match.
     */
    @Volatile private var generation: Long = UUID.randomUUID().mostSignificantBits
    @Volatile private var removedTas: Set<Long> = emptySet()
    fun revision(): Long = generation

    /**
     * settings!! holds because isMyPhone requires settings.
     */
    fun observePhotos(ta: Long): Flow<List<WorldAlbumPhotoEntity>> =
        if (isMyPhone(ta)) settings!!.settings.map { TaPhoneProfiles.forTa(it.taPhones, -1L).albumPhotos.map { p -> p.toWorldAlbumPhotoEntity() } }
        else db.worldAlbum().observePhotos(ta)
    suspend fun photos(ta: Long): List<WorldAlbumPhotoEntity> =
        if (isMyPhone(ta)) TaPhoneProfiles.forTa(settings!!.current().taPhones, -1L).albumPhotos.map { it.toWorldAlbumPhotoEntity() }
        else db.worldAlbum().photos(ta)

    private suspend fun allowed(ta: Long, createdAt: Long, revision: Long) {
        currentCoroutineContext().ensureActive()
        // && binds tighter than ||, so -1 passes only with createdAt 0; any other ta must match
        // its stored companion's createdAt, which fails if the companion was deleted.
        val live = ta == -1L && createdAt == 0L || db.companions().get(ta)?.createdAt == createdAt
        // Throws IllegalStateException when paused, the ta was removed, or the revision is stale.
        check(!paused && ta !in removedTas && revision == generation && live) { "相册或角色已变化，请重新打开" }
    }

    // -1 stands for the user's own phone album, kept in settings.
    private fun isMyPhone(ta: Long): Boolean = ta == -1L && settings != null
}
