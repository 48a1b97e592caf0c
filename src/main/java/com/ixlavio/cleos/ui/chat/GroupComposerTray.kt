/*
 * Two composer trays are drawn on a GlassSurface, and both are built from the private TrayAction
 * button row. The group tray lays its two actions out side by side and shows mention and photo
 * counts in their labels. The one-to-one tray stacks three actions vertically. Each TrayAction
 * reads its colour from LocalGlassPalette, fades and disables itself when not enabled, and gives
 * screen readers its description instead of the icon.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette

/** Grouped material surface for mention and photo actions. */
@Composable
fun GroupComposerTray(
    page: Backdrop,
    mentions: Int,
    photos: Int,
    maxPhotos: Int,
    photoEnabled: Boolean,
    onMention: () -> Unit,
    onPhoto: () -> Unit,
) {
    // The group tray uses the palette's card style and samples the given page backdrop, with its
    // width capped at 300dp.
    val glass = LocalGlassPalette.current
    GlassSurface(
        backdrop = page,
        style = glass.card,
        shape = GlassShape.Rounded(22.dp),
        modifier = Modifier.widthIn(max = 300.dp),
        contentPadding = PaddingValues(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Mentions are always enabled. The count is added only when positive: mentions 2 gives
            // "点名 2", while 0 leaves the bare label.
            TrayAction(
                icon = Icons.Rounded.AlternateEmail,
                label = if (mentions > 0) "点名 ${mentions}" else "点名",
                description = "点名成员",
                enabled = true,
                onClick = onMention,
            )
            // With photos 3 and maxPhotos 9 the label reads "图片 3/9". maxPhotos is only displayed
            // here, and the caller decides enablement through photoEnabled.
            TrayAction(
                icon = Icons.Rounded.AddPhotoAlternate,
                label = if (photos > 0) "图片 ${photos}/$maxPhotos" else "图片",
                description = "发群图片",
                enabled = photoEnabled,
                onClick = onPhoto,
            )
        }
    }
}

/** The one-to-one chat's tray of the same form: a picture, a letter asked of TA, a letter written to TA. */
@Composable
fun ChatComposerTray(
    photoEnabled: Boolean,
    onPhoto: () -> Unit,
    onAskLetter: () -> Unit,
    onWriteLetter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the group tray, this tray passes no backdrop or style, and its width comes from the
    // caller's modifier.
    GlassSurface(modifier, shape = GlassShape.Rounded(22.dp), contentPadding = PaddingValues(6.dp)) {
        // Of the three actions, only the photo action can be disabled.
        Column {
            TrayAction(Icons.Rounded.AddPhotoAlternate, "发图片", "发图片", photoEnabled, onPhoto)
            TrayAction(Icons.Rounded.Mail, "请 TA 写信", "请 TA 写信", true, onAskLetter)
            TrayAction(Icons.Rounded.Edit, "给 TA 写信", "给 TA 写信", true, onWriteLetter)
        }
    }
}

/**
 * TrayAction is the shared button row. The 48dp minimum height keeps a usable touch target, and a
 * disabled action is drawn at 35% alpha and ignores clicks.
 */
@Composable
private fun TrayAction(
    icon: ImageVector,
    label: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val glass = LocalGlassPalette.current
    val ink = glass.content.copy(alpha = if (enabled) 1f else 0.35f)
    // Modifier order matters here. Clipping before clickable keeps the press ripple inside the
    // rounded shape, and padding after clickable makes the padded area tappable too.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = description,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp)
            .semantics(mergeDescendants = false) {
                // The row carries the description because the icon has none. Without
                // mergeDescendants, the label text stays a separate semantics node.
                contentDescription = description
            },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's null description stops it from being announced a second time alongside the
        // row's description.
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink)
        // maxLines 1 keeps a long label or count on one line.
        Text(text = label, color = ink, fontSize = 14.sp, maxLines = 1)
    }
}
