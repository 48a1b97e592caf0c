/*
 * Runs a phone-to-computer backup transfer and exposes its progress as Compose state. Scanned text
 * becomes a pairing ticket, and start launches a coroutine that asks the target for approval. It
 * then passes prepareAndUse a callback that sends the given file, posting throttled progress
 * messages. Both start and cancel bump a generation counter, and each run compares that counter
 * with its captured revision, so a superseded run cannot overwrite newer state.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlavio.cleos.transfer.PairingTicket
import com.ixlavio.cleos.transfer.TransferException
import com.ixlavio.cleos.transfer.TransferSender
import java.io.File
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneMigration(
    private val scope: CoroutineScope,
    private val prepareAndUse: suspend ((File) -> Unit) -> Unit
) {
    var ticket by mutableStateOf<PairingTicket?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set

    // Bumped on every start/cancel so results of an outdated run are ignored.
    private var generation = 0
    private var job: Job? = null
    private var sender: TransferSender? = null

    /**
     * Ignored while a run is busy; if parsing fails, ticket stays null and the exception message
     * is shown.
     */
    fun scanned(text: String) {
        if (busy) return
        ticket = null
        try {
            ticket = PairingTicket.parse(text)
            message = ""
        } catch (e: TransferException) {
            message = e.message.orEmpty()
        }
    }

    fun cancel() {
        // Bumping generation first makes the running coroutine's catch and finally skip their
        // updates, so the reset below is what remains.
        generation++
        sender?.close()
        sender = null
        job?.cancel()
        job = null
        busy = false
        ticket = null
        message = "已停止；未导入的内容不会写入电脑资料库。"
    }

    fun dismissTicket() {
        ticket = null
    }

    fun start() {
        if (busy) return
        // Without a parsed ticket, start does nothing.
        val target = ticket ?: return
        val revision = ++generation
        busy = true
        message = "正在核对电脑，连接后请在电脑上同意接收…"
        job = scope.launch {
            val outgoing = TransferSender(target)
            sender = outgoing
            try {
                withContext(Dispatchers.IO) { outgoing.requestApproval() }
                // Throws if the job was cancelled during approval, which skips the next message.
                ensureActive()
                message = "电脑已同意，正在整理备份…"
                var lastProgressAt = 0L
                prepareAndUse { file ->
                    outgoing.send(file) { sent, total ->
                        val now = System.nanoTime()
                        // Progress is posted at most roughly every 200 ms (200,000,000 ns), and
                        // the final sent == total callback always passes.
                        if (sent == total || now - lastProgressAt > 200_000_000L) {
                            lastProgressAt = now
                            scope.launch {
                                // Drops the update if cancel or a newer start has run since this
                                // transfer began.
                                if (generation == revision) {
                                    message = "正在传输 ${sent / 1024} / ${total / 1024} KB"
                                }
                            }
                        }
                    }
                }
                ensureActive()
                message = "传输完成。请到电脑预览并确认导入；手机内容保留。"
                ticket = null
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported as a transfer failure.
                throw e
            } catch (e: Exception) {
                if (generation == revision) {
                    message = when (e) {
                        is TransferException -> e.message.orEmpty()
                        is SSLException -> "无法核对电脑的临时证书，请检查设备时间并重新扫码。"
                        else -> "没有完成传输。请确认两台设备连同一 Wi-Fi、电脑仍在等待接收，再重新扫码。"
                    }
                    ticket = null
                }
            } finally {
                outgoing.close()
                // Once generation has moved on, busy and sender belong to the newer state, so only
                // the current run clears them.
                if (generation == revision) {
                    busy = false
                    sender = null
                }
            }
        }
    }
}
