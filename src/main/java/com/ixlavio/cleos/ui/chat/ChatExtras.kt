package com.ixlavio.cleos.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.ListenTogetherInvite
import com.ixlavio.cleos.ai.LyricLine
import com.ixlavio.cleos.ai.MusicAction
import com.ixlavio.cleos.ai.NowPlaying
import com.ixlavio.cleos.ai.PhoneMusic
import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.glass.rememberBackdrop
import com.ixlavio.cleos.ui.common.GlassAlertDialog

/**
 * The chat tab's pats: a double tap on an avatar pats it (with a buzz when the settings ask for one),
 * a long press on the companion's avatar opens [PatDialog], drawn here.
 */
@Composable
internal fun chatPats(vm: ChatViewModel, state: ChatUiState): PatActions {
    val haptic = LocalHapticFeedback.current
    val buzz by rememberUpdatedState(state.interactPatBuzz)
    val editing = remember { mutableStateOf(false) }
    if (editing.value) PatDialog(state.aiName, state.interactPatVerb, state.interactPatSuffix, state.interactPatBuzz,
        onSave = { v, s, b -> editing.value = false; vm.savePatWording(v, s, b) }, onDismiss = { editing.value = false })
    return remember(vm) {
        PatActions(pat = { ai -> if (buzz) haptic.performHapticFeedback(HapticFeedbackType.LongPress); vm.pat(ai) },
            edit = { editing.value = true })
    }
}

/** The time-of-day icon and caption over a message the companion sent on its own. */
@Composable
internal fun ProactiveBadgeLine(at: Long, companionId: Long) {
    val palette = LocalGlassPalette.current
    val badge = remember(at, companionId) { ProactiveCaptions.resolve(at, companionId) }
    Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(badge.slot.icon(), null, Modifier.size(14.dp), tint = palette.contentSecondary)
        Text(badge.caption, color = palette.contentSecondary, fontSize = 12.sp)
    }
}

/** The companion's invite to listen together: the song, its reason, and 接受 / 拒绝 while it waits. */
@Composable
internal fun ListenInviteBubble(invite: ListenTogetherInvite, speakerName: String, onAccept: (ListenTogetherInvite) -> Unit, onDecline: () -> Unit) {
    val palette = LocalGlassPalette.current
    ChatBubbleSurface(BubbleDecoration(), false, 12, 8, Modifier.widthIn(max = bubbleMaxWidth())) { ink ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("$speakerName 邀请你一起听" + invite.displaySong.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty(), color = ink)
            if (invite.reason.isNotBlank()) Text(invite.reason, color = ink.copy(alpha = 0.7f), fontSize = 13.sp)
            if (invite.status == ListenTogetherInvite.PENDING) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("接受", color = palette.accentContent, modifier = Modifier.clickable { onAccept(invite) })
                Text("拒绝", color = palette.error, modifier = Modifier.clickable(onClick = onDecline))
            } else Text(if (invite.status == ListenTogetherInvite.ACCEPTED) "已接受" else "已拒绝",
                color = ink.copy(alpha = 0.7f), fontSize = 13.sp)
        }
    }
}

/** Asks for the notification access the music player needs, and opens its settings. */
@Composable
internal fun MusicAccessDialog(context: Context, onDismiss: () -> Unit) = GlassAlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton({ onDismiss(); runCatching { context.startActivity(PhoneMusic.accessIntent(context)) } }) { Text("去开启") } },
    dismissButton = { TextButton(onDismiss) { Text("算了") } },
    title = { Text("一起听") },
    text = { Text("一起听要先打开通知使用权，才能看到和控制正在放的歌。") },
)

/** The song on while listening together with this companion, its lyrics, and whether the mini player is open. */
internal class ChatListening(val np: NowPlaying, val words: List<LyricLine>?, val open: MutableState<Boolean>)

@Composable
internal fun chatListening(c: AppContainer, state: ChatUiState, taPhones: Map<String, com.ixlavio.cleos.data.TaPhoneProfile>): ChatListening? {
    val open = rememberSaveable { mutableStateOf(true) }
    if (!TaPhoneProfiles.forTa(taPhones, state.companionId).listenTogetherActive) return null
    val np by remember { c.music.watch() }.collectAsState(initial = null)
    val song = np ?: return null
    val words by produceState<List<LyricLine>?>(null, song.title, song.artist) {
        value = runCatching { c.lyrics.of(song.title, song.artist, song.durationMs) }.getOrNull()
    }
    return ChatListening(song, words, open)
}

/** The music island in the top bar; a tap opens or closes the mini player. */
@Composable
internal fun ChatMusicIsland(l: ChatListening?, backdrop: Backdrop) {
    if (l != null) MusicDynamicIsland(backdrop, l.np, l.words, l.open.value, { l.open.value = !l.open.value })
}

/** The mini player over the composer while it is open. */
@Composable
internal fun ChatListeningBar(c: AppContainer, l: ChatListening?, who: String) {
    if (l == null || !l.open.value) return
    val song = l.np
    ListeningBar(LocalWallpaperBackdrop.current ?: rememberBackdrop(), song, l.words, who,
        onPrevious = { c.music.control(MusicAction.Previous) },
        onToggle = { c.music.control(if (song.playing) MusicAction.Pause else MusicAction.Play) },
        onNext = { c.music.control(MusicAction.Next) },
        onOpen = { c.music.openSong("", "") },
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}
