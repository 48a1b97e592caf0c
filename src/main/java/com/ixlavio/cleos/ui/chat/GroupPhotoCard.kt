/*
 * Draws one message photo in a rounded glass card no wider than maxWidth, with a caption naming
 * where the photo came from and, when the photo has a credit, an attribution line under it. Taps
 * and long presses go straight through to PictureGroup.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

@Composable
internal fun GroupPhotoCard(
    photo: MessageImage,
    maxWidth: Dp,
    onOpen: (String) -> Unit,
    onLongClick: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    GlassSurface(
        Modifier
            .widthIn(max = maxWidth)
            .padding(top = 8.dp),
        style = palette.card,
        shape = GlassShape.Rounded(22.dp),
        contentPadding = PaddingValues(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The single photo is wrapped in a list so the shared picture layout can draw it.
            PictureGroup(listOf(photo), onOpen, onLongClick)
            // When the source equals the upload marker, it is shown as it stands; any other source
            // gets a prefix, and a null source leaves only the prefix.
            Text(
                if (photo.source == "用户上传") "用户上传" else "来自 ${photo.source.orEmpty()}",
                color = palette.contentSecondary,
                fontSize = 12.sp,
            )
            // The attribution width is maxWidth minus the card's 10 dp padding on each side,
            // capped at 240 dp: 300 dp gives 240 dp, and 200 dp gives 180 dp.
            photo.credit?.let { credit ->
                PhotoAttribution(
                    credit,
                    Modifier.widthIn(max = minOf(maxWidth - 20.dp, 240.dp)),
                )
            }
        }
    }
}
