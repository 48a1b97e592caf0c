/*
 * Runs a one-shot TLS 1.3 receiver that waits for a phone to present the pairing ticket's session
 * id and token, asks the user for approval, and then streams a backup whose size and SHA-256
 * digest are checked into a fresh cache directory. The constructor opens the server socket, builds
 * the ticket, starts a timer that closes everything once the deadline passes, and gives the accept
 * loop to a single worker thread. approve and reject complete a shared future that the worker
 * blocks on; close completes it with false, so a later approve has no effect. Progress goes out
 * through onState, and the verified file is handed over once through onComplete.
 */
package com.ixlavio.cleos.transfer

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

/**
 * Construction fails before any socket is opened unless the bind address passes privateIpv4,
 * pairingMillis is positive and maxBytes lies in 1..MAX_TRANSFER_BYTES.
 */
class TransferReceiver(
    context: SSLContext,
    bind: InetAddress,
    fingerprint: String,
    private val cache: File,
    name: String = "Cleos 电脑",
    private val pairingMillis: Long = 300_000,
    private val maxBytes: Long = MAX_TRANSFER_BYTES,
    private val onState: (ReceiveState) -> Unit = {},
    private val onComplete: (ReceivedBackup) -> Unit,
) : AutoCloseable {
    private val server: SSLServerSocket
    val ticket: PairingTicket

    // Holds the socket being served so that close, called from another thread, can close it and
    // unblock a pending read.
    @Volatile
    private var active: SSLSocket? = null
    private val closed = AtomicBoolean(false)
    // Set once, by the first connection that presents a matching id and token before the deadline;
    // after that, any error ends the session instead of allowing another attempt.
    private val claimed = AtomicBoolean(false)
    private val decision = CompletableFuture<Boolean>()
    // A System.nanoTime value read by the timer and by the claim check; it is pushed 30 minutes
    // ahead after approval so that expiry does not cut off a long transfer.
    private val deadline = AtomicLong(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(pairingMillis))
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "cleos-transfer-expiry").apply { isDaemon = true } }
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "cleos-transfer-receive").apply { isDaemon = true } }

    init {
        checkTransfer(
            PairingTicket.privateIpv4(bind.hostAddress ?: "") && pairingMillis > 0 &&
                maxBytes in 1L..MAX_TRANSFER_BYTES
        )
        // Port 0 picks a free port with a backlog of 2, and the ticket publishes the port actually
        // bound.
        server = context.serverSocketFactory.createServerSocket(0, 2, bind) as SSLServerSocket
        server.enabledProtocols = arrayOf("TLSv1.3")
        // The 500 ms accept timeout lets the loop recheck closed and claimed between attempts.
        server.soTimeout = 500
        ticket = PairingTicket.create(bind.hostAddress, server.localPort, fingerprint, name)
        // With the default pairingMillis of 300000, the expired state fires within about 100 ms
        // after five minutes unless a transfer has already extended the deadline.
        timer.scheduleAtFixedRate({
            if (!closed.get() && System.nanoTime() > deadline.get()) {
                emit(ReceiveState("expired", message = "配对已过期，请重新生成二维码。"))
                close()
            }
        }, 100, 100, TimeUnit.MILLISECONDS)
        worker.execute { runSession() }
    }

    private fun emit(state: ReceiveState) {
        // Listener exceptions are swallowed so a failing callback cannot abort the session.
        runCatching { onState(state) }
    }

    // Only the first completion counts, whichever of approve, reject or close comes first.
    fun approve() { decision.complete(true) }
    fun reject() { decision.complete(false) }

    private fun runSession() {
        var directory: File? = null
        try {
            var failures = 0
            while (!closed.get() && !claimed.get()) {
                val socket = try {
                    server.accept() as SSLSocket
                } catch (timeout: SocketTimeoutException) {
                    continue
                }
                active = socket
                try {
                    socket.soTimeout = 7_000
                    socket.startHandshake()
                    val input = DataInputStream(socket.getInputStream().buffered())
                    val output = DataOutputStream(socket.getOutputStream().buffered())
                    val sessionId = ByteArray(16)
                    val token = ByteArray(32)
                    // The header must arrive in this order: magic int, 16-byte session id, 32-byte
                    // token, then a UTF phone name and one protocol byte.
                    checkTransfer(input.readInt() == TRANSFER_MAGIC)
                    input.readFully(sessionId)
                    input.readFully(token)
                    checkTransfer(MessageDigest.isEqual(sessionId, unhex(ticket.id)) && MessageDigest.isEqual(token, ticket.tokenBytes()))
                    // compareAndSet lets exactly one authenticated connection claim the ticket,
                    // even if a second one races it.
                    checkTransfer(System.nanoTime() <= deadline.get() && claimed.compareAndSet(false, true))
                    server.close()
                    val phone = input.readUTF()
                    checkTransfer(phone.length in 1..60 && phone.none { it.isISOControl() })
                    val protocol = input.readUnsignedByte()
                    checkTransfer(protocol == FULL_BACKUP)
                    emit(ReceiveState("approval", phone = phone))
                    // Waits up to 180 seconds; a timeout throws, and because the ticket is already
                    // claimed, the session ends as failed.
                    val approved = decision.get(180, TimeUnit.SECONDS)
                    // If close completed the decision with false, nothing is written back to the
                    // phone.
                    checkTransfer(!closed.get())
                    output.writeByte(if (approved) 1 else 0)
                    output.flush()
                    if (!approved) {
                        emit(ReceiveState("declined", message = "已拒绝接收，没有保存手机备份。"))
                        return
                    }
                    // Extend the deadline and read timeout while the phone prepares the backup.
                    deadline.set(System.nanoTime() + TimeUnit.MINUTES.toNanos(30))
                    socket.soTimeout = 120_000
                    emit(ReceiveState("preparing", phone, message = "手机正在整理备份…"))
                    val expectedSize = input.readLong()
                    val expectedDigest = ByteArray(32)
                    input.readFully(expectedDigest)
                    checkTransfer(expectedSize in 1..maxBytes, "备份过大或为空，未接收。")
                    Files.createDirectories(cache.toPath())
                    val session = File(cache, "incoming-${UUID.randomUUID()}")
                    directory = session
                    checkTransfer(session.mkdir())
                    val temp = File(session, "phone.zip.part")
                    val target = File(session, "phone.zip")
                    // This first acknowledgement, sent after the directory exists, tells the phone
                    // to start streaming frames.
                    output.writeByte(1)
                    output.flush()
                    socket.soTimeout = 30_000
                    val digest = MessageDigest.getInstance("SHA-256")
                    var received = 0L
                    FileOutputStream(temp).use { file ->
                        val buffer = ByteArray(CHUNK_BYTES)
                        while (true) {
                            checkTransfer(!closed.get(), "传输已取消。")
                            // Each frame is an int length followed by that many bytes, and a
                            // length of zero ends the stream.
                            val frame = input.readInt()
                            if (frame == 0) break
                            // A frame cannot overrun the announced size: with expectedSize 100 and
                            // received 90, only lengths from 1 to 10 pass.
                            checkTransfer(frame in 1..buffer.size && frame <= expectedSize - received)
                            input.readFully(buffer, 0, frame)
                            file.write(buffer, 0, frame)
                            digest.update(buffer, 0, frame)
                            received += frame
                            emit(ReceiveState("receiving", phone, received, expectedSize))
                        }
                        checkTransfer(
                            received == expectedSize && MessageDigest.isEqual(digest.digest(), expectedDigest),
                            "备份校验失败，未交给导入程序。",
                        )
                        // The data is synced to disk before the rename, so the final name never
                        // points at unflushed content.
                        file.fd.sync()
                    }
                    // The atomic rename means phone.zip exists only after the size and digest have
                    // matched.
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                    checkTransfer(!closed.get(), "传输已取消。")
                    // This second acknowledgement tells the phone that the backup was verified and
                    // stored.
                    output.writeByte(1)
                    output.flush()
                    val lease = ReceivedBackup(target, session)
                    // Ownership of the directory passes to the lease, so the outer finally leaves
                    // it alone.
                    directory = null
                    try {
                        onComplete(lease)
                    } catch (error: Exception) {
                        // If onComplete throws, the lease is closed here and the error ends the
                        // session.
                        lease.close()
                        throw error
                    }
                    emit(ReceiveState("complete", phone, expectedSize, expectedSize))
                    return
                } catch (error: Exception) {
                    // Once the ticket is claimed there is no retry; the error propagates and ends
                    // the session.
                    if (claimed.get()) throw error
                    // Unclaimed connection attempts may fail a limited number of times before giving up.
                    if (++failures >= 8) throw TransferException("尝试连接过多，请重新生成配对码。")
                } finally {
                    runCatching { socket.close() }
                    active = null
                }
            }
        } catch (error: Exception) {
            // No failed state is reported after close, which covers expiry, since that path has
            // already emitted expired.
            if (!closed.get()) emit(ReceiveState(
                "failed", message = (error as? TransferException)?.message ?: "传输中断或等待超时，未导入；请重新扫码。",
            ))
        } finally {
            // An unfinished session directory is wrapped in a ReceivedBackup and closed, the same
            // way a failed onComplete is handled.
            directory?.let { ReceivedBackup(File(it, "phone.zip"), it).close() }
            // close also runs after success or decline, so the receiver never serves a second
            // session.
            close()
        }
    }

    override fun close() {
        // The flag makes close idempotent across the timer, the worker and external callers.
        if (closed.compareAndSet(false, true)) {
            decision.complete(false)
            runCatching { server.close() }
            active?.let { runCatching { it.close() } }
            timer.shutdownNow()
            // shutdown, not shutdownNow, is used because closing the active socket above is what
            // unblocks the running session.
            worker.shutdown()
        }
    }
}
