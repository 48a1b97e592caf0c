/*
 * Renders one round of a group call in the chat as a glass card whose header toggles between
 * collapsed and expanded. The header summarises the round with a time stamp, the participants and
 * any ongoing or unfinished state. The expanded part lists every message in the round with the
 * speaker's avatar, spoken text, unfinished text, or a status placeholder. Long-pressing the
 * header or any message row opens the caller-supplied messageMenu for that message. The caller's
 * onExpanded runs once, after the expand animation has settled, and only for an expansion the user
 * started.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.GroupCallRules
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.Dates

/** 聊天流里的“一轮对话”折叠卡片。 */
@Composable
fun GroupCallCard(
    round: GroupChatItem.CallRound,
    epoch: Long,
    userAvatar: String?,
    onExpanded: () -> Unit,
    messageMenu: @Composable (GroupMessageEntity, expanded: Boolean, onDismiss: () -> Unit) -> Unit,
) {
    val palette = LocalGlassPalette.current
    val chatType = LocalChatType.current
    val transcriptStyle = chatType.small
    // Survives configuration changes and is reset whenever the group, the epoch or the anchor
    // message changes, so bumping epoch collapses every card.
    var expanded by rememberSaveable(round.anchor.groupId, epoch, round.anchor.id) { mutableStateOf(false) }
    // This flag is deliberately not saveable, so an expansion restored by rememberSaveable never
    // fires onExpanded. Only a user tap sets it.
    var revealAfterLayout by remember { mutableStateOf(false) }
    // Keyed on the anchor id so an open header menu does not carry over to a different round.
    var headerMenu by remember(round.anchor.id) { mutableStateOf(false) }
    val chevronAngle by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = spring(dampingRatio = 0.88f, stiffness = 400f),
        label = "group-call-chevron",
    )
    // The anchor always comes first and is not deduplicated against the replies. Replies keep only
    // their first entry per speakerId. For example, anchor "我" with replies from A, B and A gives
    // "我 · A · B". A blank speakerName falls back to "我" for role "user" and to "TA" for everyone
    // else.
    val participants = (listOf(round.anchor) + round.replies.distinctBy { it.speakerId }).map {
        it.speakerName.takeIf(String::isNotBlank) ?: if (it.role == "user") "我" else "TA"
    }
    // Ongoing takes precedence over incomplete. The neutral last branch only reaches the
    // accessibility description, because the visible status line is hidden in that case.
    val status = when {
        round.ongoing -> "正在接话"
        round.incomplete -> "有未完成的发言"
        else -> "这一轮的对话"
    }

    // The outer full-width Box centres the card once the card hits its 500.dp width cap.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        GlassSurface(
            modifier = Modifier.widthIn(max = 500.dp).fillMaxWidth(),
            style = palette.card,
            shape = GlassShape.Rounded(22.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The finished listener runs when a size animation ends. That is the point at which
            // the expanded content has its final height, so onExpanded fires then.
            Column(
                Modifier.animateContentSize(spring(dampingRatio = 0.9f, stiffness = 400f)) { _, _ ->
                    if (expanded && revealAfterLayout) {
                        // The flag is cleared before the callback, so one tap yields one
                        // onExpanded call even if another size animation finishes later.
                        revealAfterLayout = false
                        onExpanded()
                    }
                },
            ) {
                // Wrapping the header Row and the menu in the same Box anchors the header menu to
                // the header.
                Box {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .semantics(mergeDescendants = true) {
                                // Descendants are merged, so screen readers announce the message
                                // count and status as one element instead of reading the child
                                // Texts.
                                contentDescription = "群通话记录，${round.messages.size} 条，$status"
                                // The lambda below sets revealAfterLayout to the new expanded
                                // value. Collapsing therefore clears the flag and never triggers
                                // onExpanded.
                                stateDescription = if (expanded) "已展开" else "已收起"
                            }
                            .combinedClickable(
                                onClickLabel = if (expanded) "收起通话记录" else "展开通话记录",
                                role = Role.Button,
                                onLongClickLabel = "操作这一轮转写",
                                onLongClick = { headerMenu = true },
                            ) { expanded = !expanded; revealAfterLayout = expanded },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null content description is used because the merged semantics above
                        // already describe the row.
                        Icon(Icons.Rounded.Call, null, Modifier.size(20.dp), tint = palette.accentContent)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("群通话 · 本轮", color = palette.content, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                // The weight lets the time stamp take whatever width the title
                                // leaves, and the ellipsis trims it on narrow cards.
                                Text(Dates.chatStamp(round.anchor.createdAt), Modifier.weight(1f), color = palette.contentSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Text(participants.joinToString(" · "), color = palette.contentSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The status line appears only for ongoing or incomplete rounds. The
                            // ongoing state uses the accent colour to stand out.
                            if (round.ongoing || round.incomplete) {
                                Text(status, color = if (round.ongoing) palette.accentContent else palette.contentSecondary, fontSize = 11.sp)
                            }
                        }
                        // The rotation is applied in graphicsLayer, so the animated chevron angle
                        // only redraws and causes no relayout. 0° means collapsed and 180° means
                        // expanded.
                        Icon(Icons.Rounded.ExpandMore, null, Modifier.size(18.dp).graphicsLayer { rotationZ = chevronAngle }, tint = palette.contentSecondary)
                    }
                    // The header menu always targets the round's anchor message.
                    messageMenu(round.anchor, headerMenu) { headerMenu = false }
                }

                // Expanded content is composed only while expanded, so it is built fresh on each
                // expansion.
                if (expanded) {
                    Spacer(Modifier.height(8.dp))
                    HorizontalDivider(color = palette.contentSecondary.copy(alpha = .14f))
                    // The transcript is capped at 420.dp and scrolls beyond that. Padding placed
                    // after verticalScroll sits inside the scrolled content.
                    Column(
                        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(top = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // key(message.id) ties each row's remembered menu flag to its message, not
                        // its position, so the state stays correct when messages are inserted or
                        // removed.
                        round.messages.forEach { message ->
                            key(message.id) {
                                // Each message row has its own menu flag, independent of the
                                // header menu.
                                var transcriptMenu by remember { mutableStateOf(false) }
                                // Uses the same blank-name fallback as the participants line.
                                val speaker = message.speakerName.takeIf(String::isNotBlank) ?: if (message.role == "user") "我" else "TA"
                                // User messages go through GroupCallRules.userText and use the raw
                                // content when that returns null. Other messages go through
                                // groupCallWords, and a null result wraps the raw content as
                                // GroupCallWords(content).
                                val words = if (message.role == "user") {
                                    GroupCallWords(GroupCallRules.userText(message.content) ?: message.content)
                                } else groupCallWords(message.content) ?: GroupCallWords(message.content)
                                Box {
                                    // The empty click handler still gives the row long-press
                                    // handling and an accessibility label for it.
                                    Row(
                                        Modifier.fillMaxWidth().combinedClickable(
                                            onLongClickLabel = "操作${speaker}的消息",
                                            onLongClick = { transcriptMenu = true },
                                        ) {},
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // The user's own avatar comes from the caller, while other
                                        // speakers use the avatar stored on the message. The emoji
                                        // takes priority over a letter avatar.
                                        Avatar(
                                            if (message.role == "user") userAvatar else message.speakerAvatar,
                                            message.speakerEmoji ?: avatarLetter(speaker, "TA"),
                                            24.dp,
                                        )
                                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Text(
                                                "$speaker${if (message.role == "user") " · 转写" else ""}",
                                                color = palette.contentSecondary,
                                                fontSize = 11.sp,
                                            )
                                            // Spoken and unfinished text can both show. The
                                            // unfinished part sits under its own label and uses
                                            // the secondary colour.
                                            if (!words.spoken.isNullOrBlank()) {
                                                MessageText(words.spoken, color = palette.content, style = transcriptStyle)
                                            }
                                            if (!words.unfinished.isNullOrBlank()) {
                                                Text("这句未完整播完", color = palette.contentSecondary, fontSize = 11.sp)
                                                MessageText(words.unfinished, color = palette.contentSecondary, style = transcriptStyle)
                                            }
                                            // When neither kind of text exists, a placeholder
                                            // chosen by message.status is shown instead. Statuses
                                            // other than the four listed get the generic "no
                                            // speech left" text.
                                            if (words.spoken.isNullOrBlank() && words.unfinished.isNullOrBlank()) {
                                                Text(
                                                    text = when (message.status) {
                                                        "pending" -> "等会儿接话…"
                                                        "running" -> "正在接话…"
                                                        "cancelled", "interrupted" -> "这次没有说完"
                                                        else -> "这次没有留下发言"
                                                    },
                                                    color = palette.contentSecondary,
                                                    fontSize = 13.sp,
                                                )
                                            }
                                            // A non-blank error is shown under the message
                                            // content, whichever of the branches above rendered.
                                            message.error?.takeIf(String::isNotBlank)?.let {
                                                Text(it, color = palette.contentSecondary, fontSize = 11.sp, lineHeight = 16.sp)
                                            }
                                        }
                                    }
                                    // The row menu receives this message, so the menu actions
                                    // apply to a single utterance.
                                    messageMenu(message, transcriptMenu) { transcriptMenu = false }
                                }
                            }
                        }
                        // The hint is the last item inside the scroll area, so it only appears
                        // after the final message.
                        Text(
                            "长按一条发言，可以复制、记进小本本或删除。",
                            color = palette.contentSecondary,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
