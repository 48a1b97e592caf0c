package com.ixlavio.cleos.data

import java.io.File
import java.util.UUID

/** Copies pictures inside the image store, so a new owner (a post, a message) holds files of its own. */
object MessageImageCopies {
    /** A copy of [file] in [dir] under a new name; returns that name. */
    fun copyFile(dir: File, file: String): String {
        val source = File(dir, file)
        require(source.parentFile == dir && source.isFile) { "找不到这张图片" }
        val name = "copy-" + UUID.randomUUID() + "." + file.substringAfterLast('.', "jpg")
        source.copyTo(File(dir, name))
        return name
    }

    /** Copies every picture; when one fails, the copies made so far are deleted again. */
    fun copy(dir: File, images: List<MessageImage>): List<MessageImage> {
        val made = mutableListOf<String>()
        try {
            return images.map { image -> image.copy(file = copyFile(dir, image.file).also(made::add)) }
        } catch (e: Exception) {
            made.forEach { File(dir, it).delete() }
            throw e
        }
    }
}
