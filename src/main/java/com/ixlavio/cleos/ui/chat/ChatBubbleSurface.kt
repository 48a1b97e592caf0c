package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.ixlavio.cleos.data.BubbleDecoration
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.appContainer

/**
 * A chat bubble: glass in the companion's style, accent glass for the user's own lines, with the
 * [decoration]'s face picture pinned to its corner. [content] gets the ink colour to write in.
 */
@Composable
fun ChatBubbleSurface(
    decoration: BubbleDecoration,
    isUser: Boolean,
    horizontalPadding: Int,
    verticalPadding: Int,
    modifier: Modifier = Modifier,
    content: @Composable (ink: Color) -> Unit,
) {
    val palette = LocalGlassPalette.current
    val face = decoration.normalized().faceImage
    Box(modifier) {
        GlassSurface(
            style = if (isUser) palette.accentSurface else palette.bubble,
            shape = GlassShape.Rounded(18.dp),
            contentPadding = PaddingValues(horizontalPadding.dp, verticalPadding.dp),
        ) {
            content(if (isUser) palette.mineContent else palette.content)
        }
        if (face != null) AsyncImage(
            model = appContainer().images.file(face),
            contentDescription = null,
            modifier = Modifier.size(18.dp).align(if (isUser) Alignment.TopStart else Alignment.TopEnd).offset(y = (-6).dp),
            contentScale = ContentScale.Fit,
        )
    }
}
