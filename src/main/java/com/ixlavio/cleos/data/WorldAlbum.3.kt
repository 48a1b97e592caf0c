package com.ixlavio.cleos.data

import android.net.Uri
import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorldAlbum(
    private val db: AppDatabase,
    private val images: ImageStore,
    private val discard: suspend (String) -> Unit,
    private val settings: SettingsRepository?
) {
    private val lock = Mutex()

    /**
     * Adds a stored picture to the album of [ta] and returns its id. The imported copy is
     * discarded again unless a new photo was saved for it.
     */
    suspend fun addStored(ta: Long, createdAt: Long, revision: Long, sourceFile: String, caption: String): Long = lock.withLock {
        allowed(ta, createdAt, revision)
        val cleanedCaption = caption.trim()
        require(WorldAlbumData.caption(cleanedCaption)) { "说明最多 500 字" }
        val current = photos(ta)
        check(current.size < 50) { "你的手机相册已放满 50 张，请先整理一些" }
        val src = images.file(sourceFile)
        check(src.isFile && src.length() > 0L) { "找不到这张图片文件" }
        var temporary: String? = null
        try {
            // The import finishes even under cancellation, so its file name is always captured and
            // the finally block can discard it.
            val image = withContext(NonCancellable) {
                images.import_(Uri.fromFile(src), 960, "album-")
            }
            temporary = image.file
            // The import suspended, so the album may have changed since the first check; check
            // again before saving.
            allowed(ta, createdAt, revision)
            val sha = withContext(Dispatchers.IO) { WorldPictureData.digest(images.file(image.file)) }
            check(images.validWorldPicture(images.file(image.file), image.width, image.height, sha)) { "图片格式或尺寸无法保存到相册" }
            if (isMyPhone(ta)) {
                var assignedId = 0L
                var duplicate = false
                settings!!.update { s ->
                    val existing = s.worldAlbumPhotos.firstOrNull { it.sha256 == sha }
                    if (existing != null) {
                        assignedId = existing.id
                        duplicate = true
                        return@update s
                    }
                    // Re-checked inside the update, because the count read earlier may be stale by
                    // now.
                    check(s.worldAlbumPhotos.size < 50) { "你的手机相册已放满 50 张，请先整理一些" }
                    // Ids continue past the highest one and are not reused: ids 1 and 4 give 5.
                    assignedId = (s.worldAlbumPhotos.maxOfOrNull { it.id } ?: 0L) + 1L
                    val photo = WorldAlbumPhotoEntity(assignedId, 0L, image.file, image.width, image.height, sha, cleanedCaption, System.currentTimeMillis(), false)
                    s.copy(worldAlbumPhotos = s.worldAlbumPhotos + photo)
                }
                // A duplicate keeps the imported copy marked for discarding.
                if (!duplicate) temporary = null
                assignedId
            } else {
                db.withTransaction {
                    // Checked again inside the transaction so the check and the insert see the
                    // same state.
                    allowed(ta, createdAt, revision)
                    val existing = db.worldAlbum().photos(ta)
                    existing.firstOrNull { it.sha256 == sha }?.id ?: run {
                        check(existing.size < 50) { "你的手机相册已放满 50 张，请先整理一些" }
                        // The marker is cleared only after the insert succeeds; a failed insert
                        // leaves the copy to be discarded.
                        db.worldAlbum().add(WorldAlbumPhotoEntity(0L, ta, image.file, image.width, image.height, sha, cleanedCaption, System.currentTimeMillis(), false)).also { temporary = null }
                    }
                }
            }
        } finally {
            // Discarding also runs under cancellation, so no imported copy is left behind.
            temporary?.let { withContext(NonCancellable) { discard(it) } }
        }
    }

}
