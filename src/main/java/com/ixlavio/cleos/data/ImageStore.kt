package com.ixlavio.cleos.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** An image in the store: its file name in [ImageStore.dir] and its pixel size. */
data class StoredImage(val file: String, val width: Int, val height: Int)

/**
 * The app's image files (avatars, wallpapers, chat and feed pictures, album photos), kept by file
 * name in one private directory.
 */
class ImageStore(private val context: Context) {
    val dir: File = File(context.filesDir, "images").apply { mkdirs() }

    fun file(name: String): File = File(dir, name)

    suspend fun delete(names: List<String>) = withContext(Dispatchers.IO) {
        names.forEach { file(it).delete() }
    }

    /** Imports a picture from [uri], scaled down so that neither side exceeds [maxSide]. */
    suspend fun import(uri: Uri, maxSide: Int = 1536, prefix: String = "img-"): StoredImage =
        withContext(Dispatchers.IO) {
            val bytes = checkNotNull(context.contentResolver.openInputStream(uri)) { "图片读不到" }.use { it.readBytes() }
            store(bytes, null, maxSide, prefix)
        }

    suspend fun import(bytes: ByteArray, mime: String, maxSide: Int, prefix: String = "img-"): StoredImage =
        withContext(Dispatchers.IO) { store(bytes, mime, maxSide, prefix) }

    /** PNG sources stay PNG (they may be transparent); everything else is stored as JPEG. */
    private fun store(bytes: ByteArray, mime: String?, maxSide: Int, prefix: String): StoredImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片格式无法识别" }
        val decoded = checkNotNull(
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds, maxSide) })
        ) { "图片格式无法识别" }
        val scale = minOf(1f, maxSide.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded
        val png = (bounds.outMimeType ?: mime) == "image/png"
        val name = write(bitmap, prefix, png)
        return StoredImage(name, bitmap.width, bitmap.height)
    }

    private fun write(bitmap: Bitmap, prefix: String, png: Boolean): String {
        val name = prefix + UUID.randomUUID() + if (png) ".png" else ".jpg"
        file(name).outputStream().use {
            bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        return name
    }

    /** Saves [bitmap] as PNG and returns the new file name. */
    suspend fun save(bitmap: Bitmap, prefix: String): String =
        withContext(Dispatchers.IO) { write(bitmap, prefix, png = true) }

    /** A small copy (longest side at most 256) of a stored image; null when it cannot be read. */
    suspend fun thumbnail(name: String): Bitmap? = withContext(Dispatchers.IO) {
        val path = file(name).path
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds, 256) })
    }

    /** The image as a data: URL for a vision request; null when the file is missing. */
    fun dataUrl(name: String): String? {
        val f = file(name)
        if (!f.isFile) return null
        val mime = if (name.endsWith(".png")) "image/png" else "image/jpeg"
        return "data:$mime;base64," + Base64.getEncoder().encodeToString(f.readBytes())
    }

    /**
     * An album picture: a file whose decoded size is [width] × [height] (each side
     * 1..960) and whose digest is a SHA-256 hex string.
     */
    fun validWorldPicture(file: File, width: Int, height: Int, sha256: String): Boolean {
        if (!file.isFile || width !in 1..960 || height !in 1..960) return false
        if (!sha256.matches(Regex("[0-9a-f]{64}"))) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        return bounds.outWidth == width && bounds.outHeight == height
    }

    companion object {
        /** The power-of-two sample for a picture of [bounds]: halved while the halved longer side stays at or above [maxSide]. */
        fun sampleSize(bounds: BitmapFactory.Options, maxSide: Int): Int {
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            return sample
        }
    }
}
