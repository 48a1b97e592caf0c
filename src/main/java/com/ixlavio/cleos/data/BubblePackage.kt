package com.ixlavio.cleos.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json

/** A bubble preset as a file to share: a ZIP with `manifest.json` ([BubblePackageManifest]) and the pictures it uses. */
class BubblePackage(private val images: ImageStore) {
    private val json = Json { ignoreUnknownKeys = true }

    fun export(preset: BubblePreset, output: OutputStream) {
        val clean = preset.normalized()
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(json.encodeToString(BubblePackageManifest.serializer(), BubblePackageManifest(FORMAT, 1, clean)).toByteArray())
            zip.closeEntry()
            clean.decoration.imageFiles().forEach { name ->
                zip.putNextEntry(ZipEntry("images/$name"))
                images.file(name).inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /** Reads a package; its pictures are stored under new names and the preset gets a new id. */
    fun import_(input: InputStream): BubblePreset {
        var manifest: BubblePackageManifest? = null
        val files = HashMap<String, ByteArray>()
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                val bytes = ByteArrayOutputStream().also { zip.copyToBounded(it, 8 * 1024 * 1024) }.toByteArray()
                if (entry.name == "manifest.json") manifest = json.decodeFromString(BubblePackageManifest.serializer(), bytes.decodeToString())
                else if (entry.name.startsWith("images/")) files[entry.name.removePrefix("images/")] = bytes
                require(files.size <= 64) { "气泡包里的图片太多" }
            }
        }
        val read = manifest ?: throw ImportException("这不是气泡包文件")
        if (read.format != FORMAT) throw ImportException("这不是气泡包文件")
        val renamed = HashMap<String, String>()
        val written = mutableListOf<String>()
        try {
            read.preset.decoration.imageFiles().forEach { name ->
                val bytes = files[name] ?: throw ImportException("气泡包缺少图片")
                val stored = "bubble-" + UUID.randomUUID() + "." + name.substringAfterLast('.', "png")
                images.file(stored).writeBytes(bytes)
                written += stored
                renamed[name] = stored
            }
        } catch (e: Exception) {
            written.forEach { images.file(it).delete() }
            throw e
        }
        return read.preset.copy(id = UUID.randomUUID().toString(), decoration = read.preset.decoration.mapImages { renamed.getValue(it) }).normalized()
    }

    private companion object {
        const val FORMAT = "cleos-bubble"
    }
}
