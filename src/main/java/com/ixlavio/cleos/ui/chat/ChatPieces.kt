package com.ixlavio.cleos.ui.chat

import android.media.MediaPlayer
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.TranslationKey
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.appContainer
import kotlinx.coroutines.Job

/** One message's translation area: which message, the text stamp it translates, and whether the language dialog is open. */
internal class TranslationUi(val key: TranslationKey, val stamp: String, val open: MutableState<Boolean>)

/** A tool's one-line note in the chat: its icon and text, in the error colour when the tool failed. */
@Composable
fun ToolNote(text: String, icon: ImageVector, isError: Boolean = false) {
    val palette = LocalGlassPalette.current
    val tone = if (isError) palette.error else palette.contentSecondary
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = tone, modifier = Modifier.size(14.dp))
        Text(text, color = tone, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/** The pictures a tool brought back, on a glass card. */
@Composable
fun ToolPictureCard(pictures: List<MessageImage>, onOpenImage: (String) -> Unit, onLongClick: () -> Unit) {
    GlassSurface(
        Modifier.widthIn(max = bubbleMaxWidth()),
        shape = GlassShape.Rounded(22.dp),
        contentPadding = PaddingValues(10.dp),
    ) {
        PictureGroup(pictures, onOpenImage, onLongClick)
    }
}

/** Pictures two to a row (a single one takes the whole width); a tap opens one, a long press goes to [onLongClick]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PictureGroup(pictures: List<MessageImage>, onOpen: (String) -> Unit, onLongClick: () -> Unit) {
    val c = appContainer()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        pictures.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                pair.forEach { picture ->
                    val ratio = if (picture.width > 0 && picture.height > 0) picture.width.toFloat() / picture.height else 1f
                    AsyncImage(
                        model = c.images.file(picture.file),
                        contentDescription = picture.credit?.title ?: picture.source,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.weight(1f).aspectRatio(if (pictures.size == 1) ratio else 1f)
                            .clip(RoundedCornerShape(14.dp))
                            .combinedClickable(onClick = { onOpen(picture.file) }, onLongClick = onLongClick),
                    )
                }
            }
        }
    }
}

/** A message's long-press menu: a row of [reactions] when given (a pick goes to [onReact]), then [actions]. */
@Composable
fun MessageActionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: List<MessageMenuAction>,
    reactions: List<String>?,
    onReact: (String) -> Unit,
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        reactions?.takeIf { it.isNotEmpty() }?.let { emojis ->
            Row {
                emojis.forEach { emoji ->
                    DropdownMenuItem(text = { Text(emoji, fontSize = 20.sp) }, onClick = { onDismiss(); onReact(emoji) })
                }
            }
        }
        actions.forEach { action ->
            DropdownMenuItem(text = { Text(action.label) }, onClick = { onDismiss(); action.run() })
        }
    }
}

/** Adds [id] to the selection, or takes it out when it is there. */
fun toggleSelected(selected: MutableState<Set<Long>>, id: Long) {
    selected.value = if (id in selected.value) selected.value - id else selected.value + id
}

@JvmName("toggleSelectedOf")
fun MutableState<Set<Long>>.toggleSelected(id: Long) = toggleSelected(this, id)

/** Stops read-aloud and voice playback: slot 0 holds the one preparing job and the one player. */
fun stopPlaying(preparing: Array<Job?>, players: Array<MediaPlayer?>, playing: MutableState<String?>) {
    preparing[0]?.cancel(); preparing[0] = null
    players[0]?.stop(); players[0]?.release(); players[0] = null
    playing.value = null
}
