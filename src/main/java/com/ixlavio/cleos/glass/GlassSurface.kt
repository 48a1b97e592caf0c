package com.ixlavio.cleos.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A glass card: [content] on a [style] glass body in [shape], refracting [backdrop]. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    backdrop: Backdrop? = LocalWallpaperBackdrop.current,
    style: GlassStyle = LocalGlassPalette.current.card,
    shape: GlassShape = GlassShape.Rounded(24.dp),
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    CompositionLocalProvider(LocalContentColor provides LocalGlassPalette.current.content) {
        Box(
            modifier
                .liquidGlass(backdrop, style, shape)
                .clip(shape.toShape())
                .padding(contentPadding),
            content = content,
        )
    }
}

/** A glass button: a [style] glass body in [shape] holding a row of [content]. */
@Composable
fun GlassButton(
    onClick: () -> Unit,
    backdrop: Backdrop?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: GlassStyle = LocalGlassPalette.current.card,
    shape: GlassShape = GlassShape.Capsule,
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    CompositionLocalProvider(LocalContentColor provides LocalGlassPalette.current.content) {
        Row(
            modifier
                .alpha(if (enabled) 1f else .5f)
                .liquidGlass(backdrop, style, shape)
                .clip(shape.toShape())
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** A round glass button showing [icon] in [contentColor]. */
@Composable
fun GlassIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    backdrop: Backdrop?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    style: GlassStyle = LocalGlassPalette.current.topBar,
    contentColor: Color = LocalGlassPalette.current.content,
    size: Dp = 44.dp,
) {
    Box(
        modifier
            .size(size)
            .alpha(if (enabled) 1f else .5f)
            .liquidGlass(backdrop, style, GlassShape.Capsule)
            .clip(GlassShape.Capsule.toShape())
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(size * .5f), tint = contentColor)
    }
}
