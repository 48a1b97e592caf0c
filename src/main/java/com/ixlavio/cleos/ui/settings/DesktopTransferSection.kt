/*
 * Builds the settings section that sends a backup from the phone to a computer once the two are
 * paired. A scanned or pasted pairing code goes into transfer.scanned. The composable then reads
 * transfer.ticket, busy and message to choose what to show. A confirm dialog appears while a
 * ticket exists and no transfer is running; it calls start or dismissTicket. The transfer is
 * cancelled when the section leaves composition, and also on ON_STOP while busy.
 */
package com.ixlavio.cleos.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.transfer.PairingTicket
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassTextField
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** 设置页「迁移到电脑」：扫描电脑端二维码，把整份备份单向发往电脑预览。 */
@Composable
fun DesktopTransferSection(
    transfer: PhoneMigration,
    // 其他导入进行中时为 true，此时禁用本区操作。
    otherBusy: Boolean,
) {
    val palette = LocalGlassPalette.current
    // paste shows the paste dialog and code holds its text; every path that closes that dialog
    // resets both, so it always reopens empty.
    var paste by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        // 用户取消返回 null —— 静默不算错误。
        result.contents?.let { transfer.scanned(it) }
    }

    // 离开组合（切走设置页）时停止传输。
    DisposableEffect(transfer) {
        // Because transfer is the effect key, swapping in a new transfer instance also disposes
        // this effect and cancels the old instance. The call runs even when nothing is in
        // progress.
        onDispose { transfer.cancel() }
    }
    // 切到后台时也停止正在进行的传输。
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // Unlike the dispose path, this only cancels when busy is true.
        if (transfer.busy) transfer.cancel()
    }

    Section("迁移到电脑") {
        Text(
            "电脑打开 Astra 0.3 或更新预览版，点「扫码接收手机」。两台设备连接同一 Wi-Fi，再扫描电脑上的二维码。",
            color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 19.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // This button and the paste button use the same enabled rule, so no new pairing can
            // begin during a transfer or while another import runs. The scan accepts QR codes only
            // and runs in TransferScannerActivity. It leaves orientation unlocked, plays no beep
            // and keeps no barcode image.
            TextButton(
                enabled = !transfer.busy && !otherBusy,
                onClick = {
                     scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                     .setCaptureActivity(TransferScannerActivity::class.java)
                    .setOrientationLocked(false)
                    .setBeepEnabled(false)
                        .setBarcodeImageEnabled(false).setPrompt("扫描 Astra 电脑版的临时配对码"))
                },
            ) { Text("扫描电脑二维码", color = palette.content) }
            TextButton(enabled = !transfer.busy && !otherBusy, onClick = { paste = true }) {
                Text("粘贴配对码", color = palette.content)
            }
        }
        Text(
            "不会修改手机内容，也不持续同步。传输时请留在此页；切后台或离开会停止，可重新扫码。",
            color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 18.sp,
        )
        // LinearProgressIndicator is given no progress value, so it is indeterminate. Both it and
        // the stop button depend only on busy.
        if (transfer.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            TextButton(onClick = { transfer.cancel() }) { Text("停止传输", color = palette.content) }
        }
        // A blank message hides the status line entirely.
        if (transfer.message.isNotBlank()) {
            Text(transfer.message, color = palette.content, fontSize = 13.sp, lineHeight = 19.sp)
        }
    }

    // 配对码待确认：传输进行中不显示。
    val ticket: PairingTicket? = if (transfer.busy) null else transfer.ticket
    // The ticket is copied into a local val so the dialog reads one non-null snapshot. When busy
    // becomes true the dialog is removed.
    if (ticket != null) {
        GlassAlertDialog(
            onDismissRequest = { transfer.dismissTicket() },
            confirmButton = {
                TextButton(
                    // 另一导入进行中时禁用「确认发送」。
                    enabled = !otherBusy,
                    onClick = { transfer.start() },
                ) { Text("确认发送") }
            },
            dismissButton = {
                TextButton(onClick = { transfer.dismissTicket() }) { Text("取消") }
            },
            title = { Text("确认发送到这台电脑") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Name, host:port and the verification code are each on their own line so the
                    // user can match them against the computer's screen.
                    Text("${ticket.name}\n${ticket.host}:${ticket.port}\n核对码 ${ticket.verificationCode}")
                    Text(
                        "请先核对电脑也显示相同数字。本次只支持发送整份 Astra 备份：全部 TA、聊天、记忆、日记（含小秘密）、信件、待办与媒体。不含 API Key。",
                        fontSize = 13.sp, lineHeight = 20.sp,
                    )
                    Text("电脑同意接收后才整理和发送。传完需在电脑预览并确认导入，原电脑资料不会被覆盖。", fontSize = 12.sp)
                }
            },
        )
    }

    if (paste) {
        // Connect sends the raw text to transfer.scanned, the same path the scanner result takes.
        // It is enabled only for non-blank input, and then it clears the text and closes the
        // dialog.
        GlassAlertDialog(
            onDismissRequest = { paste = false; code = "" },
            confirmButton = {
                TextButton(
                    enabled = code.isNotBlank(),
                    onClick = { transfer.scanned(code); code = ""; paste = false },
                ) { Text("连接") }
            },
            dismissButton = { TextButton(onClick = { paste = false; code = "" }) { Text("取消") } },
            title = { Text("粘贴 Astra 配对码") },
            text = { GlassTextField(code, onValueChange = { code = it }, label = { Text("配对码") }, maxLines = 4) },
        )
    }
}
