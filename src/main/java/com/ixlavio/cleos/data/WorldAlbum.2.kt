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

// The add flow checks permission and caption, imports and validates a photo, stores it and returns its id.
// Members used here but declared in other parts of the class:
//   private fun isMyPhone(ta: Long): Boolean
//   suspend fun photos(ta: Long): List<WorldAlbumPhotoEntity>
//   private suspend fun allowed(ta: Long, createdAt: Long, revision: Long)
class WorldAlbum(
    private val db: AppDatabase,
    private val images: ImageStore,
    private val settings: SettingsRepository?,
    private val discard: suspend (String) -> Unit,
) {
    /**
     * Serialises adds on this instance, so the 50-photo check and the insert of one add cannot
     * interleave with another add.
     */
    private val lock = Mutex()

    suspend fun add(
        ta: Long, createdAt: Long, revision: Long, uri: Uri, fromGallery: Boolean, caption: String,
        permitted: suspend () -> Boolean, beforeSave: suspend (StoredImage) -> Unit,
    ): Long = lock.withLock {
        var stored: String? = null
        try {
            allowed(ta, createdAt, revision)
            require(WorldAlbumData.caption(caption)) { "说明最多 500 字" }
            check(permitted()) { "图集授权或照片已经变化" }
            check(photos(ta).size < 50) { "相册已放满 50 张，请先整理一些" }
            // Import is not cancellable, so a started import always finishes and its file name
            // reaches stored for cleanup.
            val image = withContext(NonCancellable) { images.import(uri, 960, "album-") }
            stored = image.file
            // 导入完成后重新校验授权
            allowed(ta, createdAt, revision)
            check(permitted()) { "图集授权或照片已经变化" }
            val sha = withContext(Dispatchers.IO) { WorldPictureData.digest(images.file(image.file)) }
            check(images.validWorldPicture(images.file(image.file), image.width, image.height, sha)) {
                "图片无法保存，请选择其他照片"
            }
            beforeSave(image)
            if (isMyPhone(ta)) {
                var added = 0L
                settings!!.update { s ->
                    val profile = TaPhoneProfiles.forTa(s.taPhones, -1L)
                    check(profile.albumPhotos.size < 50) { "相册已放满 50 张，请先整理一些" }
                    // New id is the highest existing id plus one: ids 3 and 7 give 8, an empty
                    // album gives 1.
                    added = (profile.albumPhotos.maxOfOrNull { it.id } ?: 0L) + 1
                    val entry = MyPhoneAlbumPhoto(added, image.file, image.width, image.height, sha, caption, System.currentTimeMillis())
                    s.copy(
                        taPhones = s.taPhones + ("-1" to profile.addAlbumPhoto(entry)),
                    )
                }
                added
            } else db.withTransaction {
                // Checks repeat inside the transaction so the limit and permission hold when the
                // row is written.
                allowed(ta, createdAt, revision)
                check(permitted()) { "图集授权或照片已经变化" }
                check(db.worldAlbum().photos(ta).size < 50)
                db.worldAlbum().add(WorldAlbumPhotoEntity(
                    ta = ta, file = image.file, width = image.width, height = image.height, sha256 = sha,
                    caption = caption, createdAt = System.currentTimeMillis(), fromGallery = fromGallery,
                ))
            }
        } catch (error: Throwable) {
            // Any failure, cancellation included, deletes the imported file; NonCancellable lets
            // the delete run on a cancelled coroutine.
            stored?.let { withContext(NonCancellable) { discard(it) } }
            throw error
        }
    }

}
