/*
 * Holds a serializable summary of a phone photo and copies its fields into a world album photo
 * entity.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import kotlinx.serialization.Serializable

/**
 * 「他的相册」手机专有照片
 *
 * 手机照片摘要，可转换为世界相册照片实体。
 */
@Serializable
data class MyPhoneAlbumPhoto(
    val id: Long,
    val file: String,
    val width: Int,
    val height: Int,
    val sha256: String,
    val caption: String = "",
    val createdAt: Long = 0L
) {
    /**
     * Arguments are passed by position, so their order must match the entity constructor's
     * parameters; the last argument is always false for phone photos.
     */
    fun toWorldAlbumPhotoEntity(): WorldAlbumPhotoEntity = WorldAlbumPhotoEntity(
        id,
        -1L, // 手机照片不属于任何相册，固定为 -1
        file,
        width,
        height,
        sha256,
        caption,
        createdAt,
        false
    )
}
