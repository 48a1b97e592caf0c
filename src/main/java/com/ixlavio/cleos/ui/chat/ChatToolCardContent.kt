/*
 * Renders one tool or note message as a clickable tool note above any pictures the tool produced.
 * It reads and writes the selection state shared with the chat list. Long-press starts
 * multi-select, taps toggle the message while selecting, and otherwise a tap marks the message to
 * be read.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.db.MessageEntity

@Composable
fun ChatToolCardContent(
    row: ChatRow,
    selected: MutableState<Set<Long>>,
    m: MessageEntity,
    selecting: MutableState<Boolean>,
    pictures: List<MessageImage>,
    onOpenImage: (String) -> Unit,
    readingTool: MutableState<Long?>,
    note: String?,
) {
    // The cast assumes the caller only passes message rows; any other ChatRow kind throws here.
    val message = row as ChatRow.Message
    // Tight 6dp gap between the tool note and its pictures.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // A folded row hides its own tool note, but its pictures still render just below.
        if (!message.activityFolded) {
            // Long-press both turns on selection mode and adds this message, so one gesture starts
            // a multi-select.
            Box(
                modifier = Modifier.fillMaxWidth().combinedClickable(
                    onLongClick = {
                        selecting.value = true
                        selected.value = selected.value + m.id
                    },
                    onClick = {
                        if (selecting.value) {
                            // Toggles membership: with selected {3}, tapping id 3 gives {} and
                            // tapping id 5 gives {3, 5}.
                            selected.value =
                                if (m.id in selected.value) selected.value - m.id else selected.value + m.id
                        } else {
                            // Outside selection mode a tap records which tool message to open for
                            // reading instead of selecting it.
                            readingTool.value = m.id
                        }
                    },
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // A null note shows as empty text. Role "note" always gets the info icon, and a
                // missing tool kind falls back to Other. The error style applies only to role
                // "tool" when ToolRuns judges the note to be a failure.
                ToolNote(
                    note.orEmpty(),
                    if (m.role == "note") Icons.Rounded.Info else icon(message.tool ?: ToolKind.Other),
                    isError = m.role == "tool" && ToolRuns.failed(note.orEmpty()),
                )
            }
        }
        // Pictures produced by the tool; tapping opens them, long-press starts selection.
        if (pictures.isNotEmpty()) {
            // This trailing lambda is the long-press handler, doing the same as the note's
            // long-press above.
            ToolPictureCard(pictures, onOpenImage) {
                selecting.value = true
                selected.value = selected.value + m.id
            }
        }
    }
}
