/*
 * Turns newly arrived messages that are not mine into avatar bubbles, with a shared seen-id set so
 * each is shown once, and keeps an unread flag raised only while the chat is closed.
 */
package com.ixlavio.cleos.ui.chat

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun updateAiBubbles(
    recentMessages: List<ListenChatPreview>,
    aiBubbles: SnapshotStateList<AvatarBubbleItem>,
    hasInitializedAiBubbles: MutableState<Boolean>,
    seenAiBubbleIds: MutableSet<Long>,
    chatOpen: MutableState<Boolean>,
    unreadAiMessage: MutableState<Boolean>,
) {
    // The first call only marks existing messages as seen, so earlier history never pops up as
    // bubbles.
    if (!hasInitializedAiBubbles.value) {
        recentMessages.forEach { if (!it.mine) seenAiBubbleIds.add(it.id) }
        hasInitializedAiBubbles.value = true
        return
    }
    val newAiMessages = recentMessages
        .filter { !it.mine && it.id !in seenAiBubbleIds && it.text.isNotBlank() }
    if (newAiMessages.isNotEmpty()) {
        newAiMessages.forEach { seenAiBubbleIds.add(it.id) }
        if (chatOpen.value) unreadAiMessage.value = false else {
            unreadAiMessage.value = true
            val createdAt = SystemClock.elapsedRealtime()
            // Each add goes to index 0, so the last new message ends on top; adding index keeps
            // timestamps distinct by a millisecond.
            newAiMessages.forEachIndexed { index, m ->
                aiBubbles.add(0, AvatarBubbleItem(m.id, m.text, createdAt + index))
            }
            // At most four bubbles stay, dropping the oldest from the end.
            while (aiBubbles.size > 4) aiBubbles.removeAt(aiBubbles.lastIndex)
        }
        return
    }
    if (chatOpen.value) unreadAiMessage.value = false
}
