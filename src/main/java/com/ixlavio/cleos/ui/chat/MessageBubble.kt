package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.ai.ListenTogetherInvite
import com.ixlavio.cleos.ai.ListenTogetherInvites
import com.ixlavio.cleos.ai.SecretRequest
import com.ixlavio.cleos.ai.SecretRequests
import com.ixlavio.cleos.ai.SecretShares
import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.data.CallRecords
import com.ixlavio.cleos.data.MessageReactions
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.MessageTranslationRules
import com.ixlavio.cleos.data.TranslationKey
import com.ixlavio.cleos.data.MessageUsages
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.appContainer

/**
 * One stored message: the speaker's face (where [showFace]), the quoted line, the bubble with its
 * text and pictures, the error and token usage under it, and on a long press the actions that apply.
 */
@OptIn(ExperimentalFoundationApi::class)
@Suppress("LongParameterList")
@Composable
fun MessageBubble(
    message: MessageEntity,
    avatarFile: String?,
    avatarText: String,
    showFace: Boolean,
    isLastAndIdle: Boolean,
    onQuoteInReverse: () -> Unit,
    onDelete: () -> Unit,
    onOpenImage: (String) -> Unit,
    transcribing: Boolean,
    expandVoiceText: Boolean,
    playing: String?,
    onPlayVoice: (String) -> Unit,
    onTranscribe: () -> Unit,
    onRegenerate: () -> Unit,
    quoteLabel: String?,
    albumQuoteTitle: String?,
    onOpenQuote: () -> Unit,
    onQuote: () -> Unit,
    flashed: Boolean,
    onReact: (String) -> Unit,
    onReadAloud: (String) -> Unit,
    onFavorite: () -> Unit,
    onSelect: () -> Unit,
    onEdit: (() -> Unit)?,
    onPickVersion: (() -> Unit)?,
    actionsEnabled: Boolean,
    showTokenUsage: Boolean,
    letter: LetterEntity?,
    onOpenLetter: () -> Unit,
    speakerName: String,
    onAnswerSecret: (Boolean) -> Unit = {},
    companionId: Long = 0L,
    onAcceptInvite: (ListenTogetherInvite) -> Unit = {},
    onDeclineInvite: () -> Unit = {},
) {
    // A pat is a line of its own, not a bubble.
    if (message.role == "pat") return PatLine(Pats.decode(message.content), speakerName)
    // A call is its record, not text.
    if (message.role == "call") return CallRecordLine(CallRecords.decode(message.content))
    val palette = LocalGlassPalette.current
    val c = appContainer()
    val clipboard = LocalClipboardManager.current
    val isUser = message.role == "user"
    var menu by remember { mutableStateOf(false) }
    var reacting by remember { mutableStateOf(false) }
    val images = remember(message.images) { MessageImages.decode(message.images) }
    val reactions = remember(message.reactions) { MessageReactions.decode(message.reactions) }
    val request = remember(message) { if (message.role == "request") SecretRequests.decode(message.content) else null }
    val share = remember(message) { if (message.role == "note") SecretShares.decode(message.content) else null }
    val invite = remember(message) { if (message.role == ListenTogetherInvites.MESSAGE_ROLE) ListenTogetherInvites.decode(message.content) else null }
    val sharedDiary = remember(message) { if (message.role == "note") message.content.substringAfter("shared-diary:", "").toLongOrNull() else null }
    val translation = rememberTranslationUi(TranslationKey(false, message.id), remember(message) { MessageTranslationRules.stamp(message) })
    Row(
        Modifier.fillMaxWidth().alpha(if (flashed) 0.6f else 1f),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val face: @Composable () -> Unit = {
            if (LocalFaces.current != null) {
                if (showFace) Avatar(avatarFile, avatarText, avatarSize, Modifier.pattable(!isUser)) else Spacer(Modifier.size(avatarSize))
            }
        }
        if (!isUser) { face(); Spacer(Modifier.width(avatarGap)) }
        Column(horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
            if (message.proactive && !isUser) ProactiveBadgeLine(message.createdAt, companionId)
            invite?.let { ListenInviteBubble(it, speakerName, onAcceptInvite, onDeclineInvite) }
            (albumQuoteTitle ?: quoteLabel)?.let { label ->
                Text(label, color = palette.contentSecondary, fontSize = 12.sp, maxLines = 2,
                    modifier = Modifier.padding(bottom = 4.dp).widthIn(max = bubbleMaxWidth()).clickable(onClick = onOpenQuote))
            }
            request?.let { r ->
                ChatBubbleSurface(BubbleDecoration(), false, 12, 8, Modifier.widthIn(max = bubbleMaxWidth())) { ink ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("$speakerName 想看你的小秘密" + r.title.takeIf { it.isNotBlank() }?.let { "「$it」" }.orEmpty(), color = ink)
                        if (r.reason.isNotBlank()) Text(r.reason, color = ink.copy(alpha = 0.7f), fontSize = 13.sp)
                        if (r.status == SecretRequest.PENDING) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            Text("同意", color = palette.accentContent, modifier = Modifier.clickable { onAnswerSecret(true) })
                            Text("拒绝", color = palette.error, modifier = Modifier.clickable { onAnswerSecret(false) })
                        } else Text(when (r.status) { SecretRequest.GRANTED -> "已同意"; SecretRequest.DECLINED -> "已拒绝"; else -> "这篇已经不在了" },
                            color = ink.copy(alpha = 0.7f), fontSize = 13.sp)
                    }
                }
            }
            share?.let {
                val shown = rememberUpdatedState(ChatUiState(aiName = speakerName))
                Box(Modifier.widthIn(max = bubbleMaxWidth())) { DiaryShareContent(it, c, shown)(this) }
            }
            sharedDiary?.let { id ->
                Text((message.note ?: "查看这篇小秘密") + "  ›", color = palette.accentContent, fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = OpenDiaryAction(id, c)))
            }
            Box {
                if (request == null && share == null && sharedDiary == null && invite == null && (message.content.isNotBlank() || letter != null || message.audio != null)) ChatBubbleSurface(
                    decoration = BubbleDecoration(),
                    isUser = isUser,
                    horizontalPadding = 12,
                    verticalPadding = 8,
                    modifier = Modifier.widthIn(max = bubbleMaxWidth())
                        .combinedClickable(onClick = { letter?.let { onOpenLetter() } }, onLongClick = { if (actionsEnabled) menu = true }),
                ) { ink ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        message.audio?.let { clip ->
                            Text(if (playing == clip) "■ 正在播放" else "▶ 语音", color = ink,
                                modifier = Modifier.clickable { onPlayVoice(clip) })
                            if (transcribing) Text("正在转文字…", color = ink.copy(alpha = 0.7f), fontSize = 12.sp)
                        }
                        if (message.content.isNotBlank() && (message.audio == null || expandVoiceText)) {
                            MessageText(message.content, ink, LocalChatType.current.body, narration = !isUser, render = !isUser)
                        }
                        letter?.let { Text("✉ " + it.content.replace("\n", " ").take(40), color = ink, fontSize = 13.sp) }
                    }
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    val actions = buildList<Pair<String, () -> Unit>> {
                        add("复制" to { clipboard.setText(AnnotatedString(message.content)) })
                        add("引用" to onQuote)
                        add("回应" to { reacting = true })
                        if (!isUser) add("甩回去" to onQuoteInReverse)
                        add("朗读" to { onReadAloud(message.content) })
                        translation?.let { t -> add("翻译" to { t.open.value = true }) }
                        add("收藏" to onFavorite)
                        add("多选" to onSelect)
                        onEdit?.let { add("编辑" to it) }
                        onPickVersion?.let { add("历史版本" to it) }
                        if (!isUser && isLastAndIdle) add("重新生成" to onRegenerate)
                        if (message.audio != null) add("转文字" to onTranscribe)
                        add("删除" to onDelete)
                    }
                    actions.forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menu = false; action() })
                    }
                }
                DropdownMenu(expanded = reacting, onDismissRequest = { reacting = false }) {
                    Row {
                        REACTIONS.forEach { emoji ->
                            DropdownMenuItem(text = { Text(emoji, fontSize = 20.sp) }, onClick = { reacting = false; onReact(emoji) })
                        }
                    }
                }
            }
            images.forEach { image ->
                AsyncImage(
                    model = c.images.file(image.file),
                    contentDescription = "$speakerName 的图片",
                    modifier = Modifier.padding(top = 4.dp).widthIn(max = bubbleMaxWidth()).clip(RoundedCornerShape(14.dp))
                        .combinedClickable(onClick = { onOpenImage(image.file) }, onLongClick = { if (actionsEnabled) menu = true }),
                    contentScale = ContentScale.FillWidth,
                )
            }
            if (reactions.isNotEmpty()) Text(reactions.joinToString(" ") { it.emoji }, fontSize = 14.sp,
                modifier = Modifier.padding(top = 2.dp))
            message.error?.let { Text(it, color = palette.error, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp)) }
            MessageTranslation(translation)
            if (showTokenUsage && !isUser) MessageUsages.decode(message.usage)?.let { TokenUsageLine(it, message.id) }
        }
        if (isUser) { Spacer(Modifier.width(avatarGap)); face() }
    }
}

/** The emojis the bubble menu's 回应 offers. */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢")
