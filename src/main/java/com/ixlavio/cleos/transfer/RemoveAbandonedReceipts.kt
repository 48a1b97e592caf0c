/*
 * Deletes each subdirectory of the cache whose name is "incoming-" plus 36 hex or dash characters,
 * but only when it is a real directory holding nothing except regular, non-symlink files named
 * phone.zip or phone.zip.part.
 */
package com.ixlavio.cleos.transfer

import java.io.File
import java.nio.file.Files

/** Delete receiver-owned incoming directories that only hold partial or finished backup files. */
fun removeAbandonedReceipts(cache: File) {
    if (Files.isSymbolicLink(cache.toPath())) return
    cache.listFiles()?.forEach { candidate ->
        if (candidate.name.matches(Regex("incoming-[a-f0-9-]{36}")) &&
            candidate.isDirectory && !Files.isSymbolicLink(candidate.toPath())) {
            val children = candidate.listFiles() ?: emptyArray()
            // An empty directory also passes all() and is deleted.
            val safe = children.all {
                it.name in setOf("phone.zip", "phone.zip.part") &&
                    it.isFile && !Files.isSymbolicLink(it.toPath())
            }
            if (safe) {
                children.forEach { it.delete() }
                candidate.delete()
            }
        }
    }
}
