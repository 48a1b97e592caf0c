package com.ixlavio.cleos.data

import java.io.File
import java.security.MessageDigest

object WorldPictureData {
    /** SHA-256 of the file's bytes, as 64 lowercase hex digits (the form album photos store). */
    fun digest(file: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sha.update(buffer, 0, read)
            }
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }
}
