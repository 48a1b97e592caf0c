package com.ixlavio.cleos.data

import kotlin.jvm.internal.Ref

object WorldAlbum {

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
            if (cur.albumPhotos.size >= 50) {
                error("你的手机相册已放满 50 张，请先整理一些")
            }
            // Max plus one, not size plus one: ids 3 and 7 give 8, so ids stay unique after
            // deletions. An empty album starts at 1.
            val nextId = (cur.albumPhotos.maxOfOrNull { it.id } ?: 0L) + 1L
            assignedId.element = nextId
            val photo = MyPhoneAlbumPhoto(
                id = nextId,
                filename = image.file,
                width = image.width,
                height = image.height,
                sha256 = sha,
                caption = cleanedCaption,
                timestamp = System.currentTimeMillis(),
            )
            // Adding the "-1" pair overwrites any existing entry under that key and keeps the
            // other keys.
            s.copy(taPhones = s.taPhones + ("-1" to cur.addAlbumPhoto(photo)))
        }
    }
}
