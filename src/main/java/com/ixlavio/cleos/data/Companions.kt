/*
 * Keeps the list of TA rows in the Room database in step with the settings and the image store.
 * The `all` and `current` flows let callers watch the list, and the suspend methods seed, select,
 * create, edit and delete TAs. Edits that check a row before writing it run under the Mutex,
 * re-read the row and throw IllegalStateException when `createdAt` or an expected value no longer
 * matches. Image files are cleaned up only after the database write, through `discardAvatar`,
 * which deletes a file only when neither the settings nor group media still refer to it.
 */
package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.ai.TaVoices
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TA 列表的读写入口；改动 TA 行的读-判-写串行化在 [lock] 下。
 */
class Companions(
    internal val db: AppDatabase,
    private val settings: SettingsRepository,
    private val secrets: SecretStore,
    private val images: ImageStore,
) {
    /** 串行化 TA 行的读-判-写。 */
    private val lock = Mutex()

    companion object {
        /** 首个 TA 的固定主键。 */
        const val FIRST = 1L
        /** TA persona 的长度上限。 */
        const val PERSONA_LIMIT = 30000
    }

    /**
     * The rows come straight from the DAO's observable query, and `current` recomputes from this
     * flow together with the setting that holds the chosen TA.
     */
    val all: Flow<List<CompanionEntity>> = db.companions().observeAll()

    /**
     * 当前正在聊的 TA：挑中的若还在就用它，否则退到第一个。订阅 [all]，列表变化时重新决定。
     * [filterNotNull]：列表为空时不发射。
     */
    val current: Flow<CompanionEntity> =
        combine(all, settings.currentCompanion) { on, pick -> on.firstOrNull { it.id == pick } ?: on.firstOrNull() }
            .filterNotNull()

    /**
     * 保证至少有一个 TA：列表为空时从旧的单一 TA 设置种出 [FIRST]。
     */
    suspend fun ensure(): List<CompanionEntity> = lock.withLock {
        // The Mutex is not reentrant, so no code that already holds `lock` may call `ensure` or
        // `current()`, because they take it again.
        val existing = db.companions().all()
        // Checking and inserting under the lock keeps two concurrent callers from both seeding id
        // `FIRST`.
        if (existing.isNotEmpty()) return@withLock existing
        val legacy = settings.legacyTa()
        db.companions().insert(
            CompanionEntity(
            id = FIRST, name = legacy.name, persona = legacy.persona,
            apiBaseUrl = legacy.baseUrl, apiModel = legacy.model, avatar = legacy.avatar,
            avatarEmoji = legacy.avatarEmoji, knownSince = legacy.knownSince,
            createdAt = System.currentTimeMillis(),
        )
        )
        // 把旧单 TA 的密钥交给新种出的 TA。
        secrets.adoptLegacyKey(legacy.baseUrl)
        // The list is read again after the insert, so the result holds the row as it was stored.
        db.companions().all()
    }

    /** 当前 TA：挑中的若还在就用它，否则退到列表第一个。 */
    suspend fun current(): CompanionEntity = ensure().let { list ->
        val pick = settings.currentCompanion.first()
        // `list.first()` relies on `ensure` having left at least one row. If the chosen id is null
        // or has been deleted, the first row is used.
        list.firstOrNull { it.id == pick } ?: list.first()
    }

    suspend fun get(id: Long): CompanionEntity? = db.companions().get(id)

    /** 切到某个 TA:记下挑中 + 清掉当前会话指针。 */
    suspend fun select(id: Long) {
        settings.setCurrentCompanion(id)
        // Clearing the conversation pointer means no conversation from the previous TA stays
        // selected.
        settings.setCurrentConversation(null)
    }

    /** 新建一个 TA(沿用当前 TA 的端点作起点),并直接选中。返回新 id。 */
    suspend fun add(): Long {
        // `current()` goes through `ensure`, so calling `add` on an empty table seeds `FIRST`
        // before copying from it.
        val base = current()
        val id = db.companions().insert(
            CompanionEntity(
                apiBaseUrl = base.apiBaseUrl, apiModel = base.apiModel,
                createdAt = System.currentTimeMillis(),
                // 新 TA 继承当前 TA 的语音端点和开关。
                spokenModelOn = base.spokenModelOn,
                spokenApiBaseUrl = base.spokenApiBaseUrl, spokenApiModel = base.spokenApiModel,
            )
        )
        // 当前 TA 设过识图端点时，把它带给新 TA 的手机配置。
        settings.update {
            // The current TA's phone profile is looked up by its id, and the new TA's profile is
            // built from it only if vision is on or an endpoint is set.
            val myPhone = TaPhoneProfiles.forTa(it.taPhones, base.id)
            if (myPhone.visionModelOn || myPhone.visionApiBaseUrl.isNotBlank()) {
                val p = TaPhoneProfiles.forTa(it.taPhones, id).setVisionModelOn(myPhone.visionModelOn)
                    .setVisionEndpoint(myPhone.visionApiBaseUrl, myPhone.visionApiModel)
                // `+` with the pair replaces any entry already stored under the new id's string
                // key.
                it.copy(taPhones = it.taPhones + (id.toString() to p))
            } else it
        }
        // Selecting the new TA also clears the current conversation.
        select(id)
        return id
    }

    /** 改某个 TA 本身的字段，原子地走 lock。
     *  上下文一变，就清掉这个 TA 的世界相册排程与世界图片/写作排程。 */
    suspend fun update(id: Long, transform: (CompanionEntity) -> CompanionEntity) = lock.withLock {
        db.withTransaction {
            // If the row no longer exists, the transaction ends without writing anything and
            // `update` returns quietly.
            val old = db.companions().get(id) ?: return@withTransaction
            val updated = transform(old)
            // The three schedule deletes and the row update share one transaction, so either all
            // of them are committed or none are.
            if (!WorldReading.sameContext(old, updated)) {
                db.worldAlbum().deleteSchedule(id)
                db.world().deletePictureSchedule(id)
                db.world().deleteWritingSchedule(id)
            }
            db.companions().update(updated)
        }
    }

    /** 设置某个 TA 的消息发送偏好。库里那行已不在或 [createdAt] 对不上（被删后重建）时中止。 */
    suspend fun setMessageStyle(id: Long, createdAt: Long, value: String) = lock.withLock {
        // An invalid value fails with IllegalArgumentException before any database access.
        require(MessageStyle.valid(value)) { "请选择有效的消息发送偏好" }
        db.withTransaction {
            val row = db.companions().get(id)
            // The `createdAt` check catches a row that was deleted and created again under the
            // same id.
            if (row == null || row.createdAt != createdAt) {
                throw IllegalStateException("这位 TA 的资料已变化，请重新打开后选择")
            }
            db.companions().update(row.copy(messageStyle = value))
        }
    }

    /** 保存某个 TA 的音色选择并返回新的音色记录。行、音色记录或声音平台与打开时不一致就中止。 */
    suspend fun setVoiceChoice(
        id: Long,
        createdAt: Long,
        expected: String?,
        scope: String,
        voice: String?,
    ): String = lock.withLock {
        // These reads and the write are not in a transaction, but the lock orders them against
        // every other locked edit.
        val old = db.companions().get(id) ?: throw IllegalStateException("这位 TA 已不存在，音色未保存")
        check(old.createdAt == createdAt) { "这位 TA 的资料已替换，请重新打开后再保存" }
        // `expected` is compared with the stored string, so a null `expected` matches only a row
        // with no choices saved.
        check(old.voiceChoices == expected) { "音色已在别处改过，请重新打开后再保存" }
        check(TaVoices.scope(settings.current()) == scope) { "共用声音平台已变化，请重新打开后再保存" }
        // The returned string is the new stored value, which the caller can pass back as
        // `expected` on its next save.
        val updated = TaVoices.saved(old.voiceChoices, scope, voice)
        db.companions().update(old.copy(voiceChoices = updated))
        updated
    }

    /** 设置或清掉某个 TA 的头像。原子地走 lock；行不在或 [expectedCreatedAt] 对不上时中止。
     *  被替换掉的旧文件随后交给 [discardAvatar]。 */
    suspend fun setAvatar(id: Long, file: String?, emoji: String?, expectedCreatedAt: Long? = null): Unit = lock.withLock {
        // The transaction yields the avatar the row held before the write, so the file is
        // discarded only after the row stops pointing at it.
        val old = db.withTransaction {
            val e = db.companions().get(id)
                ?: throw IllegalStateException("这位 TA 已不存在，头像未保存")
            if (expectedCreatedAt != null && e.createdAt != expectedCreatedAt) {
                throw IllegalStateException("这位 TA 的资料已变化，请重新选择头像")
            }
            db.companions().update(e.copy(avatar = file, avatarEmoji = emoji))
            e.avatar
        }
        // Keeping the same file skips the discard, which would otherwise delete the avatar just
        // saved.
        if (old != file) discardAvatar(old)
    }

    /** 设置某个 TA 下的用户头像：在锁内重验目标，写入后丢弃被替换的旧图。 */
    suspend fun setUserAvatar(target: UserAvatars.Target, file: String?): Unit = lock.withLock {
        if (file != null) {
            // Only names that `UserAvatars.filename` returns unchanged are accepted. A null result
            // also fails, because `file` is not null here.
            require(UserAvatars.filename(file) == file) { "头像文件无效，请重新选择" }
        }
        db.withTransaction {
            val current = db.companions().get(target.id)
            if (!target.matches(current)) {
                throw IllegalStateException("这位 TA 的资料或头像已变化，请重新选择")
            }
            db.companions().update(requireNotNull(current).copy(userAvatar = file))
        }
        // The file discarded is the one recorded in `target.previous`, which `target.matches`
        // checked against the row.
        if (target.previous != file) discardAvatar(target.previous)
    }

    /** 设置默认用户头像：设置里的默认头像须仍是 [expected]，否则放弃本次保存。 */
    suspend fun setDefaultUserAvatar(expected: String?, file: String?): Unit = lock.withLock {
        if (file != null) {
            require(UserAvatars.filename(file) == file) { "头像文件无效，请重新选择" }
        }
        settings.update {
            // The check runs inside the update block, so it sees the same settings value the copy
            // is built from.
            if (it.userAvatar != expected) throw IllegalStateException("默认头像已变化，请重新选择")
            it.copy(userAvatar = file)
        }
        // `discardAvatar` does not take `lock`, so it can run here while the lock is held.
        if (expected != file) discardAvatar(expected)
    }

    /**
     * 删除沙盒里的图片文件，除非设置或群组媒体仍引用它。检查失败时保留文件。
     */
    suspend fun discardAvatar(file: String?) {
        // A null `file`, or one that `filename` rejects, leaves nothing to delete.
        val name = UserAvatars.filename(file) ?: return
        val unused = runCatching {
            !(name in UserAvatars.settingsFiles(settings.current()) ||
                db.groups().mediaReferenced(name))
        }.getOrDefault(false)
        if (unused) images.delete(listOf(name))
    }

    /** 删除一个 TA 及其名下的对话与记录，并清理它名下的图片；只剩一个 TA 时不删。
     *  删的是当前 TA 时切到剩下的第一个。 */
    suspend fun delete(id: Long) {
        // `delete` does not hold `lock` itself, and `ensure` takes it only while reading the list.
        val all = ensure()
        val gone = all.find { it.id == id } ?: return
        // An unknown id, or a request to delete the only TA, returns without changing anything.
        if (all.size <= 1) return
        val convoIds = db.conversations().idsFor(id)
        // Files used by favorites, world pictures and album photos are collected too. Each of
        // them, like every other file here, goes through `discardAvatar`, so a file still
        // referenced elsewhere survives.
        val savedRows = db.favorites().forCompanion(id)
        val keptFiles = savedRows.flatMap { FavoriteContent.files(FavoriteContent.decode(it.parts)) } +
            db.world().pictures(id).map { it.file } +
            db.worldAlbum().photos(id).map { it.file }
        // 删行前先收集这个 TA 名下消息与归档版本里的图片。
        val deletedFiles = ArrayList<String>()
        // Image names must be collected before deleteCompanionData, because afterwards the message and
        // archived-version rows are gone.
        for (cid in convoIds) {
            deletedFiles += db.messages().imagesIn(cid).flatMap { MessageImages.decode(it) }.map { it.file }
            deletedFiles += ChatVersions.media(db.chatVersions().archivedIn(cid).map { it.message })
        }
        val phoneWallpaper = settings.current().taPhones[id.toString()]?.wallpaper
        val todoIds = settings.current().taPhones[id.toString()]?.ownedTodoIds.orEmpty()
        // 行与引用在同一事务里删除。
        db.withTransaction { deleteCompanionData(this, convoIds, id, todoIds) }
        // This removes the id from `feedPhotoTas` and its string key from `taPhones`. The file
        // list is then passed through `distinct` so each name is checked only once.
        settings.update { it.copy(feedPhotoTas = it.feedPhotoTas - id, taPhones = it.taPhones - id.toString()) }
        (deletedFiles + keptFiles + listOfNotNull(gone.avatar, gone.userAvatar, phoneWallpaper))
            .distinct().forEach { discardAvatar(it) }
        // 只有删掉的就是当前 TA 才切走。
        val currentId = settings.currentCompanion.first() ?: all.first().id
        // Because at least two TAs existed, another row is always found here.
        currentId.takeIf { it == id }?.let { select(all.first { it.id != id }.id) }
    }

}
