package com.ixlavio.cleos.data

import java.io.InputStream
import java.io.OutputStream

/** Copies at most [limit] bytes; a longer stream throws [ImportException]. Returns the bytes copied. */
fun InputStream.copyToBounded(output: OutputStream, limit: Int): Long =
    copyToBounded(this, output, limit.toLong()) {}

/** Like [InputStream.copyToBounded]; [onChunk] runs after every chunk (e.g. to stop when cancelled). */
fun copyToBounded(input: InputStream, output: OutputStream, limit: Long, onChunk: () -> Unit): Long {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        val read = input.read(buffer)
        if (read < 0) return total
        total += read
        if (total > limit) throw ImportException("文件超过可导入的大小")
        output.write(buffer, 0, read)
        onChunk()
    }
}
