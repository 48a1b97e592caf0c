package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 5 of 8 of the class WorldAlbum: the caption-editing flow, which checks an edit under a lock
// and applies it either through the phone-album path or through a database transaction.
// Used here, declared in other parts:
//   private fun isMyPhone(ta: Long): Boolean
//   suspend fun photos(ta: Long): List<WorldAlbumPhotoEntity>
//   private suspend fun allowed(ta: Long, createdAt: Long, revision: Long)
class WorldAlbum internal constructor(
    private val db: AppDatabase,
    private val beforeChange: suspend (Long, Long) -> Unit,
    private val settings: SettingsRepository?
) {
    @Volatile
    private var paused = false

    // 串行化相册写入：校验与改动在同一把锁内完成
    private val lock = Mutex()

    @Volatile
    private var generation = 0L

    @Volatile
    private var removedTas: Set<Long> = emptySet()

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

}
