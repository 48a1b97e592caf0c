package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.InteractiveCards
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.MessageEntity

/** A stored interactive card ([InteractiveCards.MESSAGE_ROLE]) in the chat: its state, events and pin go to [vm]. */
@Composable
internal fun ChatCardContent(m: MessageEntity, vm: ChatViewModel, state: ChatUiState) {
    val card = remember(m.content) { InteractiveCards.decode(m.content) } ?: return
    InteractiveCardBubble(
        card, state.pinnedCards.any { it.id == card.id },
        Modifier.padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp).widthIn(max = bubbleMaxWidth()),
        onSaveState = CardStateUpdater(vm, m, card),
        onSendEvent = CardEventSender(vm, card),
        onTogglePin = PinCardToggle(vm, card),
    )
}

/** A tool row with pictures: tapping it opens the call ([readingTool]). */
@Composable
internal fun ChatToolRow(
    row: ChatRow.Message,
    selected: MutableState<Set<Long>>,
    selecting: MutableState<Boolean>,
    onOpenImage: (String) -> Unit,
    readingTool: MutableState<Long?>,
) {
    val m = row.message
    Box(Modifier.padding(start = if (LocalFaces.current != null) AvatarSlot else 0.dp)) {
        ChatToolCardContent(row, selected, m, selecting, remember(m.images) { MessageImages.decode(m.images) },
            onOpenImage, readingTool, m.note)
    }
}

/** The companion's pinned card wall, opened from the chat's top bar. */
@Composable
internal fun ChatPinnedCards(vm: ChatViewModel, c: AppContainer, state: ChatUiState, onDismiss: () -> Unit) {
    PinnedCardsSheet(
        state.pinnedCards, state.aiName,
        // A pinned card's state lives with the companion, not in a conversation (conversation 0).
        onSaveState = { id, json -> c.chat.updateInteractiveCardState(0L, state.companionId, id, json) },
        onSendEvent = { id, event -> state.pinnedCards.firstOrNull { it.id == id }?.let { CardEventSender(vm, it)(event) } },
        onUnpin = { id -> state.pinnedCards.firstOrNull { it.id == id }?.let { PinCardToggle(vm, it)() } },
        onDismiss = onDismiss,
    )
}
