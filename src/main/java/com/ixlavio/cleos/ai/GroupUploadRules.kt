/*
 * Checks image records attached to group messages: valid decides whether a raw encoded list fits a
 * group, and checked requires that before decoding it.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import kotlin.text.Regex

object GroupUploadRules {
    const val MAX_IMAGES = 3
    const val SOURCE = "用户上传"
    fun prefix(groupId: Long) = "group-user-$groupId-"

    fun valid(raw: String?, groupId: Long): Boolean {
        // A null record means no attachment and is accepted.
        if (raw == null) return true
        if (raw.length > 16_000 || groupId <= 0) return false
        val images = MessageImages.decode(raw)
        // An empty list fails too, so a non-null record holds one to three images.
        if (images.size !in 1..MAX_IMAGES) return false
        if (images.map { it.file }.distinct().size != images.size) return false
        val scoped = prefix(groupId)
        return images.all { image ->
            image.file.startsWith(scoped) &&
                image.file.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.[A-Za-z0-9]+")) &&
                image.width in 1..1536 && image.height in 1..1536 &&
                image.source == SOURCE && image.credit == null
        }
    }

    fun checked(raw: String?, groupId: Long): List<MessageImage> {
        // Failing validation throws IllegalArgumentException with this message.
        require(valid(raw, groupId)) { "群图片记录不完整，请重新选择" }
        return MessageImages.decode(raw)
    }
}
