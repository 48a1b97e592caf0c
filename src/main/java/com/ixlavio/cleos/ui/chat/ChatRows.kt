/*
 * Turns stored chat messages, plus an optional streaming reply, into the rows a chat list draws,
 * newest first. buildRows walks the messages from newest to oldest, skipping silent lines and
 * adding message rows, activity rows for thoughts and tool work, wake lines, time stamps and one
 * recap mark. It then walks its own rows from oldest to newest to decide which messages show a
 * face. foldActivities merges each run of assistant-side activity into one row, and withLiveRows
 * puts the live reply on top and folds again so live and stored activity join.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.ai.StreamingReply
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.MessageThoughts
import com.ixlavio.cleos.data.db.MessageEntity

/**
 * A tool line is visible only when it carries a note; a tool line with a blank note is silent.
 */
fun MessageEntity.isToolLine() = role == "tool" && !note.isNullOrBlank()

/** A reasoning-only line: the model's thought, with nothing for you to read. */
fun MessageEntity.thoughtOnly() = role == "assistant" && content.isEmpty() &&
    error == null && MessageImages.decode(images).isEmpty() &&
    audio == null && feedShare == null && letterId == null

/** A line that gets no row of its own. */
private fun MessageEntity.silent() =
    (thoughtOnly() && (thought == null || proactive)) ||
        (role == "tool" && note.isNullOrBlank()) || call != null

/** Which face a line wears: you, I, or neither. */
private fun MessageEntity.side(): Boolean? = when {
    role == "user" && note == null -> true
    role == "assistant" && !thoughtOnly() -> false
    else -> null
}

/**
 * Compares by creation time and breaks ties by id: with until = (1000, 7), a message at 1000 with
 * id 5 is folded but one with id 9 is not.
 */
private fun MessageEntity.foldedBy(until: Pair<Long, Long>) =
    createdAt < until.first || (createdAt == until.first && id <= until.second)

/**
 * Fold stored messages into rows for the chat list, newest first, with time stamps, wake lines,
 * the recap mark and activity groups in between.
 */
fun buildRows(
    messages: List<MessageEntity>,
    recapUntil: Pair<Long, Long>? = null,
    eachFace: Boolean = false,
    showThought: Boolean = true,
    live: StreamingReply? = null,
): List<ChatRow> {
    val rows = ArrayList<ChatRow>(messages.size + 8)
    // Keeps the recap mark to a single row, placed at the newest folded message, because the walk
    // reaches folded messages only after every newer one.
    var marked = false
    // the newest message that isn't a pat
    val last = messages.indexOfLast { it.role != "pat" }
    // newest→oldest, so a line's framing reads the turn before it, not after it
    for (i in messages.indices.reversed()) {
        val m = messages[i]
        if (recapUntil != null && !marked && m.foldedBy(recapUntil)) {
            rows.add(ChatRow.RecapMark); marked = true
        }
        if (m.silent()) continue
        // Only assistant lines that are not proactive get a thought.
        val thought = if (showThought && !m.proactive && m.role == "assistant")
            MessageThoughts.decode(m.thought) else null
        val tool = if (m.isToolLine()) ToolKinds.of(ToolDetails.nameOf(messages, m)) else null
        val events = buildList {
            thought?.text?.takeIf { it.isNotBlank() }?.let { add(ChatActivity.Thought(m.id, it, m.error != null)) }
            if (tool != null) add(ChatActivity.Tool(m, tool))
        }
        val hasImages = MessageImages.decode(m.images).isNotEmpty()
        // A tool line gets its own message row only when it has images; otherwise it shows only as
        // an activity event.
        val hasBody = !m.thoughtOnly() && (tool == null || hasImages)
        if (!hasBody && events.isEmpty()) continue
        // i == last marks the newest message that isn't a pat; showFace starts true and is settled
        // in the second pass.
        if (hasBody) rows.add(ChatRow.Message(m, i == last, showFace = true, tool, events.isNotEmpty()))
        if (events.isNotEmpty()) rows.add(ChatRow.Activity(events))
        // a stamp when there is no older message or it is more than ten minutes older
        val gap = messages.getOrNull(i - 1)
            ?.let { m.createdAt - it.createdAt > 600_000L } != false
        if (m.proactive) {
            // The nearest older message that gets a row decides whether this proactive message
            // continues a proactive run.
            val older = messages.subList(0, i).lastOrNull { !it.silent() }
            // one wake line per run of proactive messages, unless a gap splits the run
            if (gap || older?.proactive != true) rows.add(ChatRow.Woke(m.createdAt))
        }
        if (gap) rows.add(ChatRow.Stamp(m.createdAt))
    }
    // walk oldest→newest: a face shows only where the speaker changes
    var olderSide: Boolean? = null
    for (idx in rows.indices.reversed()) {
        when (val r = rows[idx]) {
            is ChatRow.Message -> {
                val side = r.message.side()
                // Two assistant messages in a row show a face only on the older one, and a user
                // line after them shows its face again; a line with no side always shows one.
                val show = eachFace || side == null || side != olderSide
                if (r.showFace != show) rows[idx] = r.copy(showFace = show)
                olderSide = side
            }
            is ChatRow.Stamp, is ChatRow.Woke, ChatRow.RecapMark -> olderSide = null
            // activity rows don't break a run of the same speaker
            is ChatRow.Activity, is ChatRow.Live -> Unit
        }
    }
    return withLiveRows(foldActivities(rows), messages, live, showThought)
}

/**
 * Put the streaming reply on top of the stored rows: a live row for its text and an activity row
 * for its thought and running work. Once the reply is saved into [messages], its text is left to
 * the stored message.
 */
fun withLiveRows(
    storedRows: List<ChatRow>, messages: List<MessageEntity>, live: StreamingReply?, showThought: Boolean,
): List<ChatRow> {
    if (live == null) return storedRows
    val rows = buildList<ChatRow> {
        val reply = live
        // whether the streamed reply has already been saved into messages
        val landed = reply.savedId != null && messages.any { it.id == reply.savedId }
        // A saved and finished reply adds no rows; a saved but unfinished reply keeps only its
        // thought and running work, with its text cleared.
        val shown = when {
            landed && reply.finished -> null
            landed -> reply.copy(text = "")
            else -> reply
        } ?: return@buildList
        // the thought (until it is stored) and the work still running
        val events = buildList<ChatActivity> {
            if (showThought && !landed && !shown.thought.isNullOrBlank())
                add(ChatActivity.Thought(null, shown.thought, shown.finished && shown.error != null))
            // Running work appears only while the reply is unfinished, with an ellipsis added to
            // its label.
            shown.activity?.takeIf { !shown.finished }?.let { add(ChatActivity.Running("$it…")) }
        }
        // an unfinished reply with nothing else to show still gets its live row
        if (shown.text.isNotEmpty() || shown.asking != null ||
            (!shown.finished && events.isEmpty())) add(ChatRow.Live(shown))
        // The activity row is marked live while the reply is unfinished, and carries the
        // conversation id that foldActivities uses to pick an owner.
        if (events.isNotEmpty()) add(ChatRow.Activity(events, !shown.finished, shown.conversationId))
    }
    if (rows.isEmpty()) return storedRows
    // the live activity joins any stored activity rows next to it
    return foldActivities(rows + storedRows)
}

/**
 * Each run of consecutive assistant-side rows keeps its text rows and gets its activity rows merged
 * into a single activity row. An empty, unfinished live row in the run is replaced by a
 * "continuing" line in that activity row.
 */
private fun foldActivities(rows: List<ChatRow>): List<ChatRow> {
    val out = ArrayList<ChatRow>(rows.size)
    val run = ArrayList<ChatRow>()

    // A run with no activity rows passes through unchanged.
    fun flush() {
        val acts = run.filterIsInstance<ChatRow.Activity>()
        if (acts.isEmpty()) {
            out += run
        } else {
            // the live reply that is still waiting for its first words
            val idle = run.filterIsInstance<ChatRow.Live>()
                .firstOrNull { !it.reply.finished && it.reply.text.isEmpty() && it.reply.asking == null }
            // Text rows keep their order; the activity rows and the idle live row are dropped, and
            // one merged activity row is added after the text rows.
            out += run.filter { it !is ChatRow.Activity && it !== idle }
            // newest group's events first
            val line = acts.reversed().flatMap { it.events } +
                if (idle != null) listOf(ChatActivity.Running("正在继续…")) else emptyList()
            // The merged row counts as running if any of its parts was live or a reply is still
            // waiting for its first words.
            val running = acts.any { it.live } || idle != null
            // the conversation of the running group, else of the waiting reply, else 0
            val owner = acts.firstOrNull { it.live }?.conversationId ?: idle?.reply?.conversationId ?: 0L
            out += ChatRow.Activity(line, running, owner)
        }
        run.clear()
    }

    for (row in rows) {
        // rows that belong to the assistant's side of a run; anything else ends the run
        val joinsRun = when (row) {
            is ChatRow.Activity -> true
            is ChatRow.Live -> row.reply.asking == null
            is ChatRow.Message -> row.message.role == "assistant" ||
                row.message.isToolLine()
            else -> false
        }
        // User messages, stamps, wake lines, the recap mark and a live row that is asking all end
        // the current run and are copied through as they are.
        if (joinsRun) run += row else { flush(); out += row }
    }
    // The last run has no row after it to end it, so it is flushed here.
    flush()
    return out
}
