package com.ixlavio.cleos.data

import java.io.File
import java.util.UUID

/** Independent copies of stored pictures, so an edited message owns its own files. */
object MessageImageCopies {
    /** Copies [name] inside [dir] under a new name and returns that name. */
    fun copyFile(dir: File, name: String): String {
        val copy = "copy-" + UUID.randomUUID() + "." + name.substringAfterLast('.', "jpg")
        File(dir, name).copyTo(File(dir, copy))
        return copy
    }
}
