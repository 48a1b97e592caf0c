package com.ixlavio.cleos.data

import android.net.Uri
import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.jvm.internal.Ref

// The add flow checks permission and caption, imports and validates a photo, stores it and returns its id.
// The caption-editing flow checks an edit under a lock and applies it either through the phone-album
// path or through a database transaction.
class WorldAlbum(private val db: AppDatabase, private val images: ImageStore,
    private val beforeChange: suspend (Long, Long) -> Unit,
    private val discard: suspend (String) -> Unit,
    private val settings: SettingsRepository? = null) {
    @Volatile private var paused = false
    /**
     * Serialises album writes on this instance, so the 50-photo check and the insert of one add
     * cannot interleave with another add; look and permit share it too. The Mutex is not
     * reentrant, so start or action calling back into this album would deadlock.
     */
    // 串行化相册写入：校验与改动在同一把锁内完成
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

    suspend fun add(
        ta: Long, createdAt: Long, revision: Long, uri: Uri, fromGallery: Boolean = true, caption: String = "",
        permitted: suspend () -> Boolean = { true }, beforeSave: suspend (StoredImage) -> Unit = {},
    ): Long = lock.withLock {
        var stored: String? = null
        try {
            allowed(ta, createdAt, revision)
            require(WorldAlbumData.caption(caption)) { "说明最多 500 字" }
            check(permitted()) { "图集授权或照片已经变化" }
            check(photos(ta).size < WorldAlbumData.MAX_PHOTOS) { "相册已放满 50 张，请先整理一些" }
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
                    check(profile.albumPhotos.size < WorldAlbumData.MAX_PHOTOS) { "相册已放满 50 张，请先整理一些" }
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
                check(db.worldAlbum().photos(ta).size < WorldAlbumData.MAX_PHOTOS)
                db.worldAlbum().add(WorldAlbumPhotoEntity(
                    companionId = ta, file = image.file, width = image.width, height = image.height, sha256 = sha,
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

    /**
     * Adds a stored picture to the album of [ta] and returns its id. The imported copy is
     * discarded again unless a new photo was saved for it.
     */
    suspend fun addStored(ta: Long, createdAt: Long, revision: Long, sourceFile: String, caption: String): Long = lock.withLock {
        allowed(ta, createdAt, revision)
        val cleanedCaption = caption.trim()
        require(WorldAlbumData.caption(cleanedCaption)) { "说明最多 500 字" }
        val current = photos(ta)
        check(current.size < WorldAlbumData.MAX_PHOTOS) { "你的手机相册已放满 50 张，请先整理一些" }
        val src = images.file(sourceFile)
        check(src.isFile && src.length() > 0L) { "找不到这张图片文件" }
        var temporary: String? = null
        try {
            // The import finishes even under cancellation, so its file name is always captured and
            // the finally block can discard it.
            val image = withContext(NonCancellable) {
                images.import(Uri.fromFile(src), 960, "album-")
            }
            temporary = image.file
            // The import suspended, so the album may have changed since the first check; check
            // again before saving.
            allowed(ta, createdAt, revision)
            val sha = withContext(Dispatchers.IO) { WorldPictureData.digest(images.file(image.file)) }
            check(images.validWorldPicture(images.file(image.file), image.width, image.height, sha)) { "图片格式或尺寸无法保存到相册" }
            if (isMyPhone(ta)) {
                val assignedId = Ref.LongRef()
                val duplicate = Ref.BooleanRef()
                // The own phone's album lives in taPhones["-1"], where the readers look; the limit
                // is re-checked inside the update, because the count read earlier may be stale.
                settings!!.update { s -> addStoredSettings(assignedId, duplicate, image, sha, cleanedCaption, s) }
                // A duplicate keeps the imported copy marked for discarding.
                if (!duplicate.element) temporary = null
                assignedId.element
            } else {
                db.withTransaction {
                    // Checked again inside the transaction so the check and the insert see the
                    // same state.
                    allowed(ta, createdAt, revision)
                    val existing = db.worldAlbum().photos(ta)
                    existing.firstOrNull { it.sha256 == sha }?.id ?: run {
                        check(existing.size < WorldAlbumData.MAX_PHOTOS) { "你的手机相册已放满 50 张，请先整理一些" }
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

    /**
     * 把解码后的图片写入 **手机相册**（TA 的手机那一份，id 为 -1）。
     *
     * 相同 sha256 的图片已在相册里时直接复用它的 id，并标记 [duplicate]。
     * 相册总数上限 50 张：超了抛 [IllegalStateException]。
     */
    private fun addStoredSettings(
        assignedId: Ref.LongRef,
        duplicate: Ref.BooleanRef,
        image: StoredImage,
        sha: String,
        cleanedCaption: String,
        s: AppSettings,
    ): AppSettings {
        val cur = TaPhoneProfiles.forTa(s.taPhones, -1L)
        val existing = cur.albumPhotos.firstOrNull { it.sha256 == sha }
        // The duplicate check runs before the size limit, so re-adding an existing image still
        // succeeds on a full album and returns s unchanged.
        return if (existing != null) {
            assignedId.element = existing.id
            duplicate.element = true
            s
        } else {
            if (cur.albumPhotos.size >= WorldAlbumData.MAX_PHOTOS) {
                error("你的手机相册已放满 50 张，请先整理一些")
            }
            // Max plus one, not size plus one: ids 3 and 7 give 8, so ids stay unique after
            // deletions. An empty album starts at 1.
            val nextId = (cur.albumPhotos.maxOfOrNull { it.id } ?: 0L) + 1L
            assignedId.element = nextId
            val photo = MyPhoneAlbumPhoto(
                id = nextId,
                file = image.file,
                width = image.width,
                height = image.height,
                sha256 = sha,
                caption = cleanedCaption,
                createdAt = System.currentTimeMillis(),
            )
            // Adding the "-1" pair overwrites any existing entry under that key and keeps the
            // other keys.
            s.copy(taPhones = s.taPhones + ("-1" to cur.addAlbumPhoto(photo)))
        }
    }

    /** 改说明：锁内先校验相册版本与照片未变，再写入。
     *  自己的相册（ta 为 -1）写进设置里的 taPhones，其余角色在数据库事务内更新。 */
    suspend fun caption(
        ta: Long,
        createdAt: Long,
        revision: Long,
        expected: WorldAlbumPhotoEntity,
        text: String
    ) {
        lock.withLock {
            allowed(ta, createdAt, revision)
            require(WorldAlbumData.caption(text)) { "说明最多 500 字" }
            if (isMyPhone(ta)) {
                // 按 id 与文件定位照片，且说明须与打开时一致
                check(expected.companionId == -1L) { "照片已变化，请重新打开" }
                val target = photos(-1L).firstOrNull {
                    it.id == expected.id && it.file == expected.file
                }
                check(target != null && target.caption == expected.caption) { "照片已变化，请重新打开" }
                beforeChange(ta, target.id)
                // Re-checked because beforeChange suspends, and the album can be paused, removed
                // or moved to a new generation meanwhile.
                allowed(ta, createdAt, revision)
                // Only this path needs settings; a null repository throws here.
                settings!!.update { s ->
                    if (paused || ta in removedTas || revision != generation) {
                        throw IllegalStateException("相册或角色已变化，请重新打开")
                    }
                    val a = TaPhoneProfiles.forTa(s.taPhones, -1L)
                    s.copy(taPhones = s.taPhones + ("-1" to
                        a.updateAlbumPhotoCaption(target.id, text)))
                }
            } else {
                check(expected.companionId == ta) { "照片已变化，请重新打开" }
                // Checked before beforeChange so the callback never runs for a stale photo.
                check(db.worldAlbum().photo(expected.id) == expected) { "照片已变化，请重新打开" }
                beforeChange(ta, expected.id)
                db.withTransaction {
                    allowed(ta, createdAt, revision)
                    // Repeated inside the transaction so the row written is still the one compared
                    // before beforeChange; data-class equality compares every constructor field.
                    check(db.worldAlbum().photo(expected.id) == expected) {
                        "Check failed."
                    }
                    // The stored caption is trimmed.
                    db.worldAlbum().update(expected.copy(caption = text.trim()))
                }
            }
        }
    }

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
            check(expected.companionId == ta && if (isMyPhone(ta)) photos(ta).any { it.id == expected.id && it.file == expected.file } else db.worldAlbum().photo(expected.id) == expected) {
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

    /** Pauses album work, bumps the generation, then waits until the lock is free. */
    suspend fun stopAll() {
        paused = true
        generation++
        lock.withLock { }
    }
    /** Records [ta] as removed, then calls beforeChange for each of its stored photos under the lock. */
    suspend fun forget(ta: Long) {
        // Synchronized so two concurrent forget calls can't both read the old set and drop one id.
        synchronized(this) {
            removedTas = removedTas + ta
        }
        // Holding the shared lock lets stopAll's empty withLock wait until these callbacks finish.
        lock.withLock {
            db.worldAlbum().photos(ta).forEach { beforeChange(ta, it.id) }
        }
    }
    fun resume() { removedTas = emptySet(); paused = false }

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
