/*
 * Shows the draft images chosen for a group message as a row of thumbnails, each with a remove
 * button, above a count line. Each image's file key is resolved to a loadable file through the app
 * container's image store. Taps never change the list here: they pass the file key back through
 * onOpen or onRemove, so the caller owns the pictures list and must recompose with the updated
 * one.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.ui.common.appContainer

/**
 * The enabled flag only gates the remove buttons; tapping a thumbnail still calls onOpen when
 * enabled is false.
 */
@Composable
fun GroupDraftPhotos(
    pictures: List<MessageImage>,
    enabled: Boolean,
    onRemove: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    val container: AppContainer = appContainer()
    val palette = LocalGlassPalette.current
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        style = palette.card,
        shape = GlassShape.Rounded(20.dp),
        contentPadding = PaddingValues(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The Row does not scroll, and index + 1 gives one-based accessibility labels, so
                // the first image is announced as number 1.
                pictures.forEachIndexed { index, image ->
                    Box(Modifier.size(72.dp), contentAlignment = Alignment.TopStart) {
                        // Crop fills the whole 72 dp square and trims overflow. Clipping before
                        // clickable keeps the touch feedback inside the rounded corners.
                        AsyncImage(
                            model = container.images.file(image.file),
                            contentDescription = "已选群图片 ${index + 1}",
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).clickable { onOpen(image.file) },
                            contentScale = ContentScale.Crop,
                        )
                        // Its own TopEnd alignment overrides the Box's TopStart default, so the 28
                        // dp button sits over the thumbnail's upper right corner.
                        GlassIconButton(
                            icon = Icons.Rounded.Close,
                            contentDescription = "移除群图片 ${index + 1}",
                            onClick = { onRemove(image.file) },
                            backdrop = LocalWallpaperBackdrop.current,
                            modifier = Modifier.align(Alignment.TopEnd).size(28.dp),
                            enabled = enabled,
                        )
                    }
                }
            }
            // The 3 is fixed display text and nothing here limits the list; with two pictures the
            // line reads 已选 2 / 3 张.
            Text("已选 ${pictures.size} / 3 张，发送前可以移除", color = palette.contentSecondary, fontSize = 11.sp)
        }
    }
}
