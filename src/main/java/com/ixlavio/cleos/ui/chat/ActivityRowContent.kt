/*
 * Draws one chat activity row as a composable lambda, placing the same ActivityCard either beside
 * an avatar in a Row or in an indented Box. It talks to the rest of the chat screen through the
 * state holders it receives: a tapped call goes into readingTool, a long press selects all of the
 * row's ids and turns on selection mode, and flashed drives the highlight. Both branches pass
 * identical card arguments, so an edit to one call must be copied to the other.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.ui.common.Avatar

/** The newest live activity row gets the AI avatar when faces are shown. */
private class ActivityRowContent(
    private val row: ChatRow,
    private val rows: List<ChatRow>,
    private val liveShowFace: Boolean,
    private val selected: MutableState<Set<Long>>,
    private val selecting: MutableState<Boolean>,
    private val uiState: State<ChatUiState>,
    private val flashed: MutableState<Long?>,
    private val readingTool: MutableState<Long?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // This content is only built for activity rows.
        row as ChatRow.Activity
        // rows.firstOrNull() is compared by equality, so only the row at the head of the list
        // qualifies; an empty list gives null and falls through to the Box.
        if (row.live && rows.firstOrNull() == row && liveShowFace && LocalFaces.current != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The !! relies on the null check in the condition above.
                val faces = LocalFaces.current!!; Avatar(faces.ai.file, faces.ai.letter, avatarSize)
                Spacer(Modifier.width(avatarGap))
                ActivityCard(
                    row.events,
                    row.live,
                    row.key,
                    bubbleMaxWidth(),
                    row.ids.contains(flashed.value) && rows.none {
                        // The card flashes only if the flashed id is among this row's ids and no
                        // message row owns it; with flashed 7 and a message of id 7 present, this
                        // gives false.
                        it is ChatRow.Message && it.message.id == flashed.value
                    },
                    onOpenCall = { readingTool.value = it },
                    onLongClick = { selected.value = row.ids; selecting.value = true },
                    thinking = row.live && uiState.value.streaming?.thinking == true
                )
            }
        } else Box(
            Modifier.fillMaxWidth().padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp)
        ) {
            // Here the Box indents by AvatarSlot when faces are present, otherwise by zero;
            // thinking is false whenever streaming is null.
            ActivityCard(
                row.events,
                row.live,
                row.key,
                bubbleMaxWidth(),
                row.ids.contains(flashed.value) && rows.none {
                    it is ChatRow.Message && it.message.id == flashed.value
                },
                onOpenCall = { readingTool.value = it },
                onLongClick = { selected.value = row.ids; selecting.value = true },
                thinking = row.live && uiState.value.streaming?.thinking == true
            )
        }
    }
}
