package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.GlassDialogPill

// Body of the avatar action dialog: a glass card with the avatar, its caption and
// hint, the actions available for the chosen side, and a cancel button.
@Composable
private fun GlassAvatarActionContent(
    palette: GlassPalette,
    previewFile: String,
    previewLetter: String,
    who: Who,
    meName: String,
    aiName: String,
    hasExclusiveMeAvatar: Boolean,
    hasDefaultMeAvatar: Boolean,
    hasAiCustomAvatar: Boolean,
    onChangeExclusiveMe: () -> Unit,
    onResetExclusiveMe: () -> Unit,
    onChangeDefaultMe: () -> Unit,
    onResetDefaultMe: () -> Unit,
    onChangeAi: () -> Unit,
    onResetAi: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlassSurface(modifier = Modifier.width(308.dp), style = palette.card, shape = GlassShape.Rounded(26.dp), contentPadding = PaddingValues(20.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(file = previewFile, letter = previewLetter, size = 44.dp)
                // The weight gives the captions the width left after the 44dp avatar and the
                // spacing, so the title's ellipsis triggers instead of pushing past the 308dp
                // card.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // One unwrapped line keeps long names from growing the header.
                    Text(
                        text = if (who == Who.Me) "${meName}的头像" else "${aiName}的头像",
                        color = palette.content,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = when {
                            // Order matters: an exclusive avatar outranks the global default, so
                            // both flags being true still reports the exclusive one.
                            who == Who.Me && hasExclusiveMeAvatar -> "当前正使用对${aiName}的专属头像"
                            who == Who.Me && hasDefaultMeAvatar -> "当前正使用全局默认头像"
                            who == Who.Me -> "当前使用首字默认头像"
                            // Only the AI side reaches this, since every Me case returned above;
                            // the AI flag is never checked for Me.
                            hasAiCustomAvatar -> "可以换一张新头像或用回首字"
                            else -> "选择一张喜欢的图片作头像"
                        },
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (who == Who.Me) {
                    GlassActionRow(Icons.Rounded.Image, "仅在${aiName}这里换一张", onChangeExclusiveMe)
                    // Reset rows appear only when a custom image exists to reset; the change rows
                    // are always offered.
                    if (hasExclusiveMeAvatar) GlassActionRow(Icons.Rounded.Refresh, "对${aiName}改回默认头像", onResetExclusiveMe)
                    GlassActionRow(Icons.Rounded.Image, "更换全局默认头像", onChangeDefaultMe)
                    // This reset affects only the global default, so an exclusive avatar set above
                    // stays in place.
                    if (hasDefaultMeAvatar) GlassActionRow(Icons.Rounded.Refresh, "默认头像用回首字", onResetDefaultMe)
                } else {
                    GlassActionRow(Icons.Rounded.Image, "换一张头像", onChangeAi)
                    if (hasAiCustomAvatar) GlassActionRow(Icons.Rounded.Refresh, "用回首字头像", onResetAi)
                }
            }
            // Cancel is pinned to the end edge, apart from the action rows.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                GlassDialogPill("取消", onDismiss)
            }
        }
    }
}
