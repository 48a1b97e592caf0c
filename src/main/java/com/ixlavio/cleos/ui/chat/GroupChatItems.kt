/*
 * Splits call reply text into its spoken and cut-off parts, and folds a flat message list into
 * chat items. groupChatItems walks the messages in order and emits a CallRound when an anchor and
 * its turn replies pass every check, jumping past those replies; otherwise it emits a single
 * Message.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.GroupCallRules
import com.ixlavio.cleos.ai.GroupChatRules
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity

private const val GROUP_CALL_SPOKEN = "[群通话]\n"
private const val GROUP_CALL_UNFINISHED = "[群通话，这句未完整播完]\n"

/** A call reply split into what was spoken in full and the part cut off by a hang-up or interruption. */
data class GroupCallWords(val spoken: String, val unfinished: String = "")

/**
 * Content with the unfinished prefix is wholly cut off. Spoken content may hold an unfinished part
 * after a newline plus that prefix. Any other content gives null, meaning it is not call text.
 */
fun groupCallWords(content: String): GroupCallWords? = when {
    content.startsWith(GROUP_CALL_UNFINISHED) ->
        GroupCallWords("", content.removePrefix(GROUP_CALL_UNFINISHED))
    content.startsWith(GROUP_CALL_SPOKEN) -> {
        val body = content.removePrefix(GROUP_CALL_SPOKEN)
        // For example, if X is the unfinished prefix, the body "a\nXb" splits at 1, which gives
        // spoken "a" and unfinished "b"; the +1 skips the newline.
        val split = body.indexOf("\n$GROUP_CALL_UNFINISHED")
        if (split < 0) GroupCallWords(body)
        else GroupCallWords(body.substring(0, split), body.substring(split + 1 + GROUP_CALL_UNFINISHED.length))
    }
    else -> null
}

fun groupChatItems(
    messages: List<GroupMessageEntity>,
    turns: List<GroupTurnEntity>,
): List<GroupChatItem> {
    val turnsByAnchor = turns.groupBy { it.groupId to it.userMessageId }
    val repliesByTurn = messages.filter { it.turnId != null }.groupBy { it.turnId }
    val items = mutableListOf<GroupChatItem>()
    var i = 0
    while (i < messages.size) {
        val anchor = messages[i]
        val matchingTurns = turnsByAnchor[anchor.groupId to anchor.id].orEmpty()
        val replies = matchingTurns.flatMap { turn -> repliesByTurn[turn.id].orEmpty() }.sortedBy { it.id }

        fun isPlain(m: GroupMessageEntity): Boolean =
            m.audio == null && m.images == null && m.toolTrace in setOf("{}", "")

        // Each turn must list distinct, non-empty targets, and its replies, in id order, must come
        // from exactly those speakers in that order. The replies must also sit right after the
        // anchor in messages.
        val isCallRound = anchor.role == "user" &&
            anchor.turnId == null &&
            GroupCallRules.userText(anchor.content) != null &&
            isPlain(anchor) &&
            matchingTurns.distinctBy { it.id }.size == matchingTurns.size &&
            matchingTurns.all { turn ->
                val targets = GroupChatRules.ids(turn.targets)
                targets.isNotEmpty() &&
                    targets.distinct().size == targets.size &&
                    repliesByTurn[turn.id].orEmpty().sortedBy { it.id }.map { it.speakerId } == targets
            } &&
            replies.all {
                it.groupId == anchor.groupId &&
                    it.role == "assistant" &&
                    isPlain(it) &&
                    (it.content.isBlank() || groupCallWords(it.content) != null)
            } &&
            i + 1 + replies.size <= messages.size &&
            messages.subList(i + 1, i + 1 + replies.size) == replies &&
            // Without any turns, a call round is only assumed when the next
            // message is not an assistant reply.
            (matchingTurns.isNotEmpty() || messages.getOrNull(i + 1)?.role != "assistant")
        if (isCallRound) {
            items += GroupChatItem.CallRound(anchor, replies)
            // Skipping the replies keeps them from being emitted again as single messages.
            i += 1 + replies.size
        } else {
            items += GroupChatItem.Message(anchor)
            i++
        }
    }
    return items
}
