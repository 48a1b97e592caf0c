/*
 * Renders one saved favorite part as a column with up to three sections in a fixed order: an
 * optional audio row, then each attached image, then the text if it is not blank. Tapping the
 * audio row passes the shared players array, container, scope, playing state and snackbar to play
 * with the clip's file name. Whenever the playing state holds that same file name, the icon
 * switches to stop. Tapping an image reports its file name through onImage, and mine chooses
 * mineContent over content for icon and text colors.
 */
package com.ixlavio.cleos.ui.favorites

import android.media.MediaPlayer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.FavoritePart
import com.ixlavio.cleos.data.StickerText
import com.ixlavio.cleos.glass.GlassPalette
import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxScope.FavoritePartContent(
    part: FavoritePart,
    mine: Boolean,
    palette: GlassPalette,
    players: Array<MediaPlayer?>,
    container: AppContainer,
    scope: CoroutineScope,
    playing: MutableState<String?>,
    snack: SnackbarHostState,
    onImage: (String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        // The row exists only when the part has audio, so parts holding just images or text show
        // no player controls.
        part.audio?.let { audio ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable(
                    onClickLabel = "播放收藏语音",
                    onClick = { play(players, container, scope, playing, snack, audio.file) }
                ).padding(vertical = 6.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The icon and its description both compare playing.value with this clip's file,
                // so they change together when play updates that state.
                Icon(
                    imageVector = if (playing.value == audio.file) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                    contentDescription = if (playing.value == audio.file) "停止" else "播放",
                    tint = if (mine) palette.mineContent else palette.content
                )
                // Integer division floors the length to whole seconds, with a minimum of one: 2500
                // ms shows 2, and 400 ms gives 0, which is raised to 1.
                Text("${(audio.ms / 1000L).coerceAtLeast(1L)} 秒", color = if (mine) palette.mineContent else palette.content)
            }
        }
        for (image in part.images) {
            // The stored file name is resolved through container.images, and the result is the
            // model that AsyncImage loads.
            val model = container.images.file(image.file)
            AsyncImage(
                model = model,
                contentDescription = "收藏的图片",
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)
                    .clip(RoundedCornerShape(12.dp)).clickable { onImage(image.file) },
                contentScale = ContentScale.Fit
            )
        }
        // Text that is blank or only whitespace adds no Text element at all.
        if (part.text.isNotBlank()) {
            Text(StickerText.plain(part.text), color = if (mine) palette.mineContent else palette.content, fontSize = 15.sp, lineHeight = 24.sp)
        }
    }
}
