/*
 * Collapses runs of waiting group messages in a chat list into single entries and draws one such
 * run as a capsule strip showing who is replying and who is queued. groupListEntries walks the
 * items once and emits either a Chat entry per item or a Waiting entry per run. GroupWaitingStrip
 * takes a Waiting entry's rows and a progress map keyed by message id. It uses GroupWaiting.split
 * to get lead, active and queued rows and GroupWaiting.label to get the text. Lead avatars pulse
 * through rememberPulse while any row is active, and queued avatars are dimmed and capped at three
 * plus a count.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.ai.GroupReplyProgress
import com.ixlavio.cleos.ai.GroupReplyStage
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.ThinkingHeartbeat
import com.ixlavio.cleos.ui.common.avatarLetter

/**
 * Single forward pass: index always advances by at least one, either past a plain item or to the
 * end of a collected run. For example, waiting rows A and B of turn 5 followed by waiting row C of
 * turn 6 yield Waiting(5, [A, B]) and then Waiting(6, [C]).
 */
internal fun groupListEntries(
    items: List<GroupChatItem>,
    waiting: (GroupMessageEntity) -> Boolean,
): List<GroupListEntry> = buildList {
    var index = 0
    while (index < items.size) {
        // A run can only start at a Message item whose message passes the waiting predicate; any
        // other item is passed through unchanged.
        val waitingFirst = (items[index] as? GroupChatItem.Message)?.message
            ?.takeIf(waiting)
        if (waitingFirst == null) {
            add(GroupListEntry.Chat(items[index]))
            index += 1
            continue
        }
        // Consecutive waiting rows of the same group and turn collapse into one entry.
        val rows = mutableListOf(waitingFirst)
        var end = index + 1
        while (end < items.size) {
            // Any non-message item ends the run.
            val row = (items[end] as? GroupChatItem.Message)?.message ?: break
            // A starting row with a null turnId never absorbs neighbours, so it becomes a one-row
            // Waiting entry. Rows also have to match its group and turn and still be waiting.
            if (
                waitingFirst.turnId == null ||
                row.groupId != waitingFirst.groupId ||
                row.turnId != waitingFirst.turnId ||
                !waiting(row)
            ) {
                break
            }
            rows += row
            end += 1
        }
        add(GroupListEntry.Waiting(waitingFirst.turnId, rows))
        // Skips every row just folded into the entry so none is emitted twice.
        index = end
    }
}

/**
 * Expects the rows of one Waiting entry. The accessibility text, label and avatars are all derived
 * from the same split, so they stay consistent on every recomposition.
 */
@Composable
internal fun GroupWaitingStrip(
    rows: List<GroupMessageEntity>,
    progress: Map<Long, GroupReplyProgress>,
) {
    val palette = LocalGlassPalette.current
    val split = GroupWaiting.split(rows)
    val label = GroupWaiting.label(split, progress)
    val queuedNames = split.queued.joinToString("、") { GroupWaiting.name(it) }

    GlassSurface(
        modifier = Modifier
            .widthIn(max = 340.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes the capsule read as one node: the label, then the queued
                // names joined with "、" if any are queued.
                contentDescription = buildString {
                    append(label)
                    if (split.queued.isNotEmpty()) {
                        append("，排队：")
                        append(queuedNames)
                    }
                }
            },
        style = palette.card,
        shape = GlassShape.Capsule,
        contentPadding = PaddingValues(start = 7.dp, top = 5.dp, end = 13.dp, bottom = 5.dp),
    ) {
        Row(
            modifier = Modifier.animateContentSize(
                animationSpec = spring(dampingRatio = 0.90f, stiffness = 400f),
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The negative spacing overlaps the lead avatars by 8dp, and at most three are drawn.
            Row(
                horizontalArrangement = Arrangement.spacedBy(-8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                split.lead.take(3).forEach { row ->
                    WaitingAvatar(row = row, pulsing = split.active.isNotEmpty())
                }
            }
            Spacer(Modifier.width(8.dp))
            // Only the first active row's progress decides the heartbeat. A row with no progress
            // entry gives null, so no heartbeat is shown.
            val activeProgress = split.active.firstOrNull()?.let { progress[it.id] }
            if (activeProgress?.stage == GroupReplyStage.THINKING) {
                ThinkingHeartbeat(running = true, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
            }
            // weight with fill = false lets the label shrink and ellipsize instead of pushing the
            // queued avatars out, without stretching a short label.
            Crossfade(
                targetState = label,
                modifier = Modifier.weight(1f, fill = false),
                animationSpec = tween(160),
                label = "group-waiting",
            ) { text ->
                Text(
                    text = text,
                    color = palette.content,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (split.queued.isNotEmpty()) {
                Spacer(Modifier.width(10.dp))
                Text(
                    "排队", color = palette.contentSecondary, fontSize = 11.sp,
                )
                Spacer(Modifier.width(5.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(-6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    split.queued.take(3).forEach { row ->
                        QueuedAvatar(row = row)
                    }
                }
                // Overflow count for queued rows beyond three, for example five queued shows three
                // avatars and "+2".
                if (split.queued.size > 3) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "+${split.queued.size - 3}",
                        color = palette.contentSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * The 28dp box minus 3dp padding on each side leaves room for the 22dp avatar, and the pulse ring
 * is drawn in the margin behind it.
 */
@Composable
private fun WaitingAvatar(row: GroupMessageEntity, pulsing: Boolean) {
    val palette = LocalGlassPalette.current
    val pulse = rememberPulse(pulsing)
    Box(
        modifier = Modifier
            .size(28.dp)
            .drawBehind {
                // Ring alpha is 0.75 times the pulse, so it swings between about 0.19 and 0.75.
                // The radius of 13.25dp with a 1.5dp stroke spans 12.5dp to 14dp, so the ring
                // stays inside the box.
                if (pulsing) {
                    drawCircle(
                        color = palette.accent.copy(alpha = 0.75f * pulse.value),
                        radius = size.minDimension / 2f - 0.75.dp.toPx(),
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Avatar(
            file = row.speakerAvatar,
            letter = row.speakerEmoji ?: avatarLetter(row.speakerName, "TA"),
            size = 22.dp,
        )
    }
}

/**
 * The 22dp box minus 1.5dp padding fits the 19dp avatar. The alpha applies to the border too, so
 * the whole avatar appears faded.
 */
@Composable
private fun QueuedAvatar(row: GroupMessageEntity) {
    val palette = LocalGlassPalette.current
    Box(
        modifier = Modifier
            .size(22.dp)
            .alpha(0.55f)
            .border(
                width = 1.dp,
                color = palette.contentSecondary.copy(alpha = 0.25f),
                shape = CircleShape,
            )
            .padding(1.5.dp),
    ) {
        Avatar(
            file = row.speakerAvatar,
            letter = row.speakerEmoji ?: avatarLetter(row.speakerName, "TA"),
            size = 19.dp,
        )
    }
}

/**
 * When off, returns a remembered constant 0. When on, the value eases from 0.25 to 1 over 1000 ms
 * and back, a two-second cycle.
 */
@Composable
private fun rememberPulse(on: Boolean): State<Float> {
    if (!on) return remember { mutableFloatStateOf(0f) }
    val transition = rememberInfiniteTransition(label = "group-waiting-pulse")
    return transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ring",
    )
}
