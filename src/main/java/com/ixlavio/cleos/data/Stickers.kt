package com.ixlavio.cleos.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.StickerEntity
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The sticker library: picking a picture, naming it, renaming, deleting; the most recently used come first. */
class Stickers(private val context: Context, private val db: AppDatabase, private val images: ImageStore) {
    val all = db.stickers().observeAll()

    /** Copies the picked picture into the image store; a GIF keeps its bytes so it still moves. */
    suspend fun import_(uri: Uri): PickedSticker = withContext(Dispatchers.IO) {
        val bytes = checkNotNull(context.contentResolver.openInputStream(uri)) { "图片读不到" }.use { it.readBytes() }
        if (bytes.size >= 4 && String(bytes, 0, 4, Charsets.US_ASCII) == "GIF8") {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片格式无法识别" }
            val file = images.file("sticker-" + UUID.randomUUID() + ".gif").apply { writeBytes(bytes) }
            PickedSticker(file, bounds.outWidth, bounds.outHeight, animated = true)
        } else {
            val stored = images.import(bytes, "", 512, "sticker-")
            PickedSticker(images.file(stored.file), stored.width, stored.height, animated = false)
        }
    }

    /** Saves a picked picture under [name]; the problem to show, or null when saved. */
    suspend fun add(picked: PickedSticker, name: String, description: String): String? {
        problem(name, null)?.let { return it }
        db.stickers().insert(
            StickerEntity(name = name.trim(), description = description.trim(), file = picked.file.name, width = picked.width,
                height = picked.height, animated = picked.animated, aliases = "", createdAt = System.currentTimeMillis())
        )
        return null
    }

    suspend fun edit(id: Long, name: String, description: String): String? {
        val sticker = db.stickers().get(id) ?: return "这张表情包已不在图库里"
        problem(name, id)?.let { return it }
        db.stickers().update(sticker.copy(name = name.trim(), description = description.trim()))
        return null
    }

    /** Drops a picked picture that was never saved. */
    fun discard(picked: PickedSticker) {
        picked.file.delete()
    }

    suspend fun delete(id: Long) {
        val sticker = db.stickers().get(id) ?: return
        db.stickers().delete(id)
        // Messages that showed it keep their token; the file goes only when nothing else names it.
        if (!db.groups().mediaReferenced(sticker.file)) images.delete(listOf(sticker.file))
    }

    /** Moves [sticker] to the front of the drawer. */
    suspend fun recordUsed(sticker: StickerEntity) {
        db.stickers().get(sticker.id)?.let { db.stickers().update(it.copy(createdAt = System.currentTimeMillis())) }
    }

    private suspend fun problem(name: String, id: Long?): String? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "给表情包起个名字"
            // A name with ] would end the [[sticker:名字]] token early.
            trimmed.contains("]") -> "名字里不能有 ]"
            db.stickers().all().any { it.name == trimmed && it.id != id } -> "已经有叫「$trimmed」的表情包了"
            else -> null
        }
    }
}
