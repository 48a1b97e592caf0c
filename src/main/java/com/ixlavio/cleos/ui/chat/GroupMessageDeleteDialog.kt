/*
 * Shows a modal confirmation for deleting either one group chat message or a whole round, built
 * from a prepared GroupMessageDeletion plan. The plan's wholeRound, removed, selected, files and
 * notes become the title, counts, preview and warnings. The dialog reports back only through
 * onDismiss and onDelete, so the caller owns the deletion and the busy and problem state. While
 * busy, both ways of dismissing and both buttons are blocked, and enabled only gates the delete
 * button.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.ai.GroupMessageDeletion
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

@Composable
fun GroupMessageDeleteDialog(
    plan: GroupMessageDeletion,
    busy: Boolean,
    enabled: Boolean,
    problem: String?,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    // Dismissing is ignored while a deletion is in progress.
    val guardedDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    Dialog(onDismissRequest = guardedDismiss) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            style = palette.card,
            contentPadding = PaddingValues(22.dp),
        ) {
            // Capping the height at 570dp and adding vertical scrolling keeps the buttons
            // reachable when the text is long.
            Column(
                modifier = Modifier
                    .heightIn(max = 570.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (plan.wholeRound) {
                        "删除这一轮？"
                    } else {
                        "删除这条消息？"
                    },
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.content,
                )
                // The count comes from removed.size, so a plan that removes 4 records reads 共 4 条,
                // the same number the delete button shows.
                Text(
                    text = if (plan.wholeRound) {
                        "共 ${plan.removed.size} 条：起始发言，以及这一轮所有 TA 的回复和未完成记录。"
                    } else {
                        "只删除这条消息，其他发言保留。"
                    },
                    fontSize = 14.sp,
                    color = palette.content,
                )
                val selectedText = plan.selected.content
                // When the selected message's content is empty or only whitespace, a generic label
                // is shown instead, and longer previews are cut to three lines.
                Text(
                    text = selectedText.ifBlank { "图片、语音或未完成的回复" },
                    fontSize = 13.sp,
                    color = palette.contentSecondary,
                    maxLines = 3,
                )
                if (plan.files.isNotEmpty()) {
                    Text(
                        text = "包含 ${plan.files.size} 个图片 / 语音附件；仍被其他记录使用的附件会保留。",
                        fontSize = 12.sp,
                        color = palette.contentSecondary,
                    )
                }
                if (plan.notes.isNotEmpty()) {
                    Text(
                        text = "已整理的 ${plan.notes.size} 条小本本记录会保留，原消息链接会移除。",
                        fontSize = 12.sp,
                        color = palette.contentSecondary,
                    )
                }
                Text(
                    text = "对应的工具记录一并删除，已执行的操作不会撤销。删除后不能撤回。",
                    fontSize = 12.sp,
                    color = palette.contentSecondary,
                )
                // The error line appears only when the caller passes a non-null problem.
                problem?.let {
                    Text(
                        it,
                        fontSize = 12.sp,
                        color = palette.error,
                    )
                }
                Row(
                    modifier = Modifier.align(Alignment.End),
                ) {
                    // Cancel calls onDismiss directly, not the guarded lambda, but being disabled
                    // while busy gives the same protection.
                    TextButton(onClick = onDismiss, enabled = !busy) {
                        Text("取消", color = palette.content)
                    }
                    // Delete needs both !busy and the caller's enabled flag, and while busy its
                    // label changes to a progress text.
                    TextButton(onClick = onDelete, enabled = !busy && enabled) {
                        Text(
                            if (busy) "正在删除…" else "删除 ${plan.removed.size} 条",
                            color = palette.error,
                        )
                    }
                }
            }
        }
    }
}
