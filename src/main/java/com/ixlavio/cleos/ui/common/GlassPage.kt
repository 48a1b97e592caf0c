package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.glass.backdropSource
import com.ixlavio.cleos.glass.liquidGlass
import com.ixlavio.cleos.glass.rememberBackdrop

/** Height of a [GlassTopBar] below the status bar; page content starts this far down. */
val topBarHeight: Dp = 64.dp

/**
 * A full-screen page: [content] is captured as a backdrop (over the wallpaper) that [topBar]'s
 * glass refracts; the top bar is laid over the content.
 */
@Composable
fun GlassPage(
    modifier: Modifier = Modifier,
    topBar: @Composable BoxScope.(Backdrop) -> Unit = {},
    content: @Composable BoxScope.() -> Unit,
) {
    val page = rememberBackdrop()
    Box(modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().backdropSource(page, LocalWallpaperBackdrop.current),
            content = content,
        )
        topBar(page)
    }
}

/**
 * The glass title bar of a [GlassPage]: [leading] button, a title capsule with an optional
 * [subtitle] (tappable through [onTitleClick]) and [trailing] buttons.
 */
@Composable
fun GlassTopBar(
    title: String,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: @Composable () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit = {},
    onTitleClick: (() -> Unit)? = null,
    height: Dp = topBarHeight,
) {
    val palette = LocalGlassPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(height)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading()
        Column(
            Modifier
                .weight(1f).wrapContentWidth(Alignment.Start)
                .liquidGlass(backdrop, palette.topBarTitle, GlassShape.Capsule)
                .then(if (onTitleClick != null) Modifier.clickable(onClick = onTitleClick) else Modifier)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            Text(
                title,
                color = palette.content,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            subtitle?.let {
                Text(it, color = palette.contentSecondary, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
        trailing()
    }
}
