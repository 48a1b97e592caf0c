package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.ListenTogetherInvites
import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * While listening together with the current companion and the chat is not on screen ([chatOpen] false), its new
 * lines stand as bubbles beside its avatar (for 20 s, at most four); a dot marks lines not read yet. A tap opens the chat.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@Composable
fun ListenTogetherBubbles(chatOpen: Boolean, onOpenChat: () -> Unit, modifier: Modifier = Modifier) {
    val c = appContainer()
    val ta = c.companions.current.collectAsState(null).value ?: return
    val settings = c.settings.settings.collectAsState(null).value ?: return
    if (!TaPhoneProfiles.forTa(settings.taPhones, ta.id).listenTogetherActive) return
    val recent = remember(ta.id) {
        flow { emit(c.chat.resolveConversation(c.settings.currentConversation.first(), ta.id)) }
            .flatMapLatest { c.db.messages().observe(it) }
            .map { rows ->
                rows.filter { (it.role == "user" || it.role == "assistant") && !ListenTogetherInvites.isListenSystemNote(it.content) }
                    .takeLast(20).map { ListenChatPreview(it.id, it.role == "user", it.content) }
            }
    }.collectAsState(null).value
    val aiBubbles = remember(ta.id) { mutableStateListOf<AvatarBubbleItem>() }
    val myBubbles = remember { mutableStateListOf<AvatarBubbleItem>() }
    val initialized = remember(ta.id) { mutableStateOf(false) }
    val seen = remember(ta.id) { mutableSetOf<Long>() }
    val open = remember { mutableStateOf(chatOpen) }.apply { value = chatOpen }
    val unread = remember(ta.id) { mutableStateOf(false) }
    LaunchedEffect(recent, chatOpen) { if (recent != null) updateAiBubbles(recent, aiBubbles, initialized, seen, open, unread) }
    LaunchedEffect(aiBubbles.firstOrNull()) { expireBubbles(myBubbles, aiBubbles) }
    if (chatOpen) return
    val palette = LocalGlassPalette.current
    Row(modifier.semantics { contentDescription = "和${ta.name.ifBlank { "TA" }}一起听" },
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            aiBubbles.asReversed().forEach { b ->
                ChatBubbleSurface(BubbleDecoration(), false, 12, 8, Modifier.widthIn(max = 220.dp)) { ink ->
                    Text(b.text, color = ink, fontSize = 14.sp, maxLines = 3)
                }
            }
        }
        Box(Modifier.clickable(onClick = onOpenChat)) {
            Avatar(ta.avatar, ta.avatarEmoji ?: avatarLetter(ta.name, "TA"), 44.dp)
            if (unread.value) Box(Modifier.align(Alignment.TopEnd).size(10.dp).background(palette.error, CircleShape))
        }
    }
}
