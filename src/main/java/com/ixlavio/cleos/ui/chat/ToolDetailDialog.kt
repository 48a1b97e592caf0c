/*
 * Shows a dialog with the arguments and result of one tool-result message, with buttons to close
 * it or copy both texts. ToolDetailDialog looks up the message by id. It then searches the decoded
 * tool calls of every message for the call whose id equals that message's toolCallId, and gathers
 * the call's name, the call's arguments and the message's content into a ToolDetail. The copy
 * button launches copyToolDetail on the dialog's coroutine scope.
 */
package com.ixlavio.cleos.ui.chat

import android.content.ClipData
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.ToolCallCodec
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassDialogPill
import kotlinx.coroutines.launch

/**
 * Uses the tool name as the clip label, unlike copyMessage's fixed label.
 */
private suspend fun copyToolDetail(clipboard: Clipboard, label: String, text: String) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, text)))
}

/** The parameters and result of the tool row [id] among [messages] (`readingTool`), with a copy button. */
@Composable
internal fun ToolDetailDialog(messages: List<MessageEntity>, id: Long, onDismiss: () -> Unit) {
    // If no message has this id, the function renders nothing, so no dialog appears.
    val m = messages.firstOrNull { it.id == id } ?: return
    val call = messages.asSequence().flatMap { ToolCallCodec.decode(it.toolCalls).asSequence() }.firstOrNull { it.id == m.toolCallId }
    // If no call matches, a placeholder name and empty arguments are shown, while the result still
    // comes from the message content.
    val detail = ToolDetail(call?.name ?: "工具", call?.arguments.orEmpty(), m.content)
    val palette = LocalGlassPalette.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { GlassDialogPill("关闭", onDismiss, primary = true) },
        dismissButton = {
            GlassDialogPill("复制", {
                // The clipboard write suspends, so it runs on the remembered composition scope
                // rather than directly in the click handler.
                scope.launch { copyToolDetail(clipboard, detail.name, "参数\n${detail.arguments}\n\n结果\n${detail.result}") }
            })
        },
        title = { Text(detail.name, color = palette.content, fontSize = 17.sp) },
        text = {
            SelectionContainer {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("参数", color = palette.contentSecondary, fontSize = 12.sp)
                    Text(detail.arguments.ifBlank { "（无）" }, color = palette.content, fontSize = 13.sp)
                    Text("结果", color = palette.contentSecondary, fontSize = 12.sp)
                    Text(detail.result.ifBlank { "（无）" }, color = palette.content, fontSize = 13.sp)
                }
            }
        },
    )
}
