/*
 * Owns a received file in an "incoming-" directory and deletes the file, any partial download and
 * the directory on close.
 */
package com.ixlavio.cleos.transfer

import java.io.File

class ReceivedBackup(
    val file: File,
    private val directory: File,
) : AutoCloseable {
    override fun close() {
        // Throws IllegalStateException and deletes nothing unless the file sits directly in an
        // "incoming-" directory. The final directory delete succeeds only once the directory is
        // empty.
        check(file.parentFile.canonicalFile == directory.canonicalFile && directory.name.startsWith("incoming-"))
        file.delete()
        File(directory, "phone.zip.part").delete()
        directory.delete()
    }
}
