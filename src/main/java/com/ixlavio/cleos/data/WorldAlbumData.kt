/*
 * Checks album photos, look records, notes and public looks together, returning nothing and
 * throwing IllegalArgumentException from the first require that fails.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.WorldAlbumLookEntity
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import com.ixlavio.cleos.data.db.WorldNoteEntity
import com.ixlavio.cleos.data.db.WorldPictureLookEntity

object WorldAlbumData {
    const val MAX_PHOTOS = 50
    fun caption(text: String) = text.length <= 500 && text.all { it != '\u0000' && (!Character.isISOControl(it) || it == '\n' || it == '\t' || it == '\r') }
    private val file = Regex("album-[0-9a-f-]{36}\\.(jpg|png)")
    private val hash = Regex("[0-9a-f]{64}")
    fun validate(owners: Set<Long>, photos: List<WorldAlbumPhotoEntity>, looks: List<WorldAlbumLookEntity>, notes: List<WorldNoteEntity> = emptyList(), publicLooks: List<WorldPictureLookEntity> = emptyList()) {
        require(photos.map { it.id }.distinct().size == photos.size && photos.map { it.file }.distinct().size == photos.size) { "相册包含重复照片" }
        // Counts per companion, so 51 photos for one companion fail even if others have few.
        require(photos.groupingBy { it.companionId }.eachCount().values.all { it <= MAX_PHOTOS }) { "相册照片过多" }
        require(photos.all { it.id > 0 && it.companionId in owners && file.matches(it.file) && hash.matches(it.sha256) && it.width in 1..960 && it.height in 1..960 && it.createdAt > 0 && caption(it.caption) }) { "相册照片归属或内容无效" }
        val photoById = photos.associateBy { it.id }
        // Run ids are pooled across all three record kinds, so a look and a note sharing "r1" fail
        // the next check.
        val ids = looks.map { x -> x.runId } + notes.map { x -> x.runId } + publicLooks.map { x -> x.runId }
        require(looks.map { it.id }.distinct().size == looks.size && ids.distinct().size == ids.size) { "相册记录包含重复结果" }
        // At most 500 records per companion across album looks, notes and public looks
        require((looks.map { x -> x.companionId } + notes.map { x -> x.companionId } + publicLooks.map { x -> x.companionId }).groupingBy { it }.eachCount().values.all { it <= 500 }) { "世界记录过多" }
        // Each look must reference an existing photo of the same companion, carry its hash, and
        // not predate it.
        require(looks.all { val photo = photoById[it.photoId]
            it.id > 0 && photo != null && it.companionId == photo.companionId && it.photoSha256 == photo.sha256 && it.runId.isNotBlank() && it.runId.length <= 100 && it.createdAt >= photo.createdAt && it.content.length <= 4000 && it.question.length <= 600 && !it.content.contains('\u0000') && !it.question.contains('\u0000') }) { "相册看图记录无效" }
    }
}
