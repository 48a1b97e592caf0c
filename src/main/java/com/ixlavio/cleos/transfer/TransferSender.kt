/*
 * Client side of a backup transfer. requestApproval opens a TLS 1.3 socket pinned to the pairing
 * ticket, writes the magic number, ticket id, token, phone name and backup kind, then waits for
 * the computer to approve. send announces the size and SHA-256 of the file, streams it in
 * length-prefixed chunks, and waits for the peer's verification byte. Calls must run
 * requestApproval then send; both failure and success close the socket, so an instance carries one
 * transfer. close can be called from another thread to cancel, which is why socket and closed are
 * volatile.
 */
package com.ixlavio.cleos.transfer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLSocket

class TransferSender(private val ticket: PairingTicket) : AutoCloseable {
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var closed = false
    private var approved = false
    private lateinit var input: DataInputStream
    private lateinit var output: DataOutputStream

    fun requestApproval(phoneName: String = "Cleos 手机") {
        checkTransfer(!closed)
        socket = pinnedContext(ticket).socketFactory.createSocket() as SSLSocket
        // Rechecks after creating the socket so that a close() racing with this call still cancels
        // and releases the new socket.
        if (closed) {
            socket?.close()
            throw TransferException("传输已取消。")
        }
        try {
            socket?.apply {
                enabledProtocols = arrayOf("TLSv1.3")
                soTimeout = 15_000
                connect(InetSocketAddress(PairingTicket.address(ticket.host), ticket.port), 10_000)
                startHandshake()
            }
            input = DataInputStream(socket!!.getInputStream().buffered())
            output = DataOutputStream(socket!!.getOutputStream().buffered())
            output.writeInt(TRANSFER_MAGIC)
            output.write(unhex(ticket.id))
            output.write(ticket.tokenBytes())
            output.writeUTF(phoneName.filterNot(Character::isISOControl).take(60).ifBlank { "Cleos 手机" })
            output.writeByte(FULL_BACKUP); output.flush()
            (socket as SSLSocket).soTimeout = 180_000
            checkTransfer(input.readUnsignedByte() == 1, "电脑没有同意接收，未发送备份。")
            (socket as SSLSocket).soTimeout = 30_000
            approved = true
        } catch (error: Exception) {
            close(); throw error
        }
    }

    fun send(file: File, progress: (Long, Long) -> Unit = { _, _ -> }) {
        checkTransfer(approved && !closed, "请先完成设备确认。")
        try {
            val size = file.length()
            checkTransfer(file.isFile && size in 1..MAX_TRANSFER_BYTES, "备份过大或为空，未发送。")
            val digest = digestFile(file)
            output.writeLong(size); output.write(digest); output.flush()
            checkTransfer(input.readUnsignedByte() == 1, "电脑未准备好接收，未发送备份。")
            var sent = 0L
            file.inputStream().buffered().use { source ->
                val buffer = ByteArray(CHUNK_BYTES)
                while (true) {
                    checkTransfer(!closed, "传输已取消。")
                    val n = source.read(buffer); if (n < 0) break
                    // Stops if the file grew after its size and digest were sent: a 100-byte file
                    // that now reads 120 bytes fails here.
                    sent += n; checkTransfer(sent <= size, "备份在发送时发生了变化，请重试。")
                    output.writeInt(n); output.write(buffer, 0, n); output.flush()
                    progress(sent, size)
                }
            }
            checkTransfer(sent == size)
            // A zero chunk length marks the end of the data.
            output.writeInt(0); output.flush()
            checkTransfer(input.readUnsignedByte() == 1, "电脑校验未通过，请重新传输。")
            approved = false
        } catch (error: Throwable) {
            close(); throw error
        }
        close()
    }

    override fun close() {
        closed = true; runCatching { socket?.close() }
    }
}
