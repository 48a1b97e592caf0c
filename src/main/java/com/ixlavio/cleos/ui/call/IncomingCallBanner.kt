/*
 * Renders a card for an incoming call from a companion, with the caller's avatar, name and a
 * status line beside two pill buttons. IncomingCallBanner chooses the layout, Actions lays the two
 * buttons in a row, and Action draws each button. The answering and enabled flags pass unchanged
 * down to both buttons. While answering is true, both buttons are disabled and the status text and
 * answer label switch to connecting wording. The caller owns all state, and this code only invokes
 * onDecline or onAnswer.
 */
package com.ixlavio.cleos.ui.call

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter

/**
 * TA 主动来电浮层：GlassSurface 上显示头像、名字和来电状态，用户只选择接听或拒绝。
 * 窄宽度或系统字体放大时，按钮移到头部下方并靠右对齐。
 */
@Composable
fun IncomingCallBanner(
    ta: CompanionEntity,
    answering: Boolean,
    enabled: Boolean,
    onDecline: () -> Unit,
    onAnswer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // The answer button's ink shade depends on palette.dark so it contrasts with the glass
    // background; the decline button uses palette.error instead.
    val green = if (palette.dark) Color(0xFFA5E5B8) else Color(0xFF287345)
    // The comparison is strictly greater than 1.3, so a font scale of 1.5 stacks the buttons but
    // exactly 1.3 does not.
    val largeTypography = LocalDensity.current.fontScale > 1.3f

    // widthIn(max = 520.dp) comes before fillMaxWidth, so the banner fills narrow parents but
    // stops at 520dp on wide ones.
    GlassSurface(
        modifier = modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .semantics { contentDescription = "TA 主动来电" },
        shape = GlassShape.Rounded(28.dp),
        contentPadding = PaddingValues(12.dp),
    ) {
        // BoxWithConstraints exposes maxWidth, the width offered to this content. For example,
        // 260dp is below 280dp and forces the stacked layout even at normal font scale.
        BoxWithConstraints {
            // 宽度不足 280dp 或大字号时按钮换到下一行。
            val stacked = largeTypography || maxWidth < 280.dp
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A non-null avatarEmoji wins; otherwise avatarLetter derives a letter from
                    // the name, with "TA" as the fallback.
                    Avatar(
                        file = ta.avatar,
                        letter = ta.avatarEmoji ?: avatarLetter(ta.name, "TA"),
                        size = 44.dp,
                    )
                    // weight(1f) gives the text column only the space left after the avatar and
                    // any inline buttons, so a long name ellipsizes instead of pushing the buttons
                    // out.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        // A blank or whitespace-only name is shown as "TA".
                        Text(
                            text = ta.name.ifBlank { "TA" },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = palette.content,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon has no content description because the status text beside
                            // it carries the meaning.
                            Icon(Icons.Rounded.Call, null, Modifier.size(12.dp), palette.accentContent)
                            Text(
                                text = if (answering) "正在接通…" else "来电中 · 接听后开麦",
                                fontSize = 11.sp,
                                lineHeight = 16.sp,
                                color = palette.contentSecondary,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Exactly one of the two Actions calls runs, chosen by stacked, so the buttons
                    // are never drawn twice.
                    if (!stacked) Actions(palette, onDecline, answering, green, onAnswer, enabled)
                }
                // align(Alignment.End) is the Column's alignment scope, which right-aligns the
                // stacked button row.
                if (stacked) Actions(palette, onDecline, answering, green, onAnswer, enabled, Modifier.align(Alignment.End))
            }
        }
    }
}

/**
 * Lays out decline before answer and forwards the same enabled and answering flags to both.
 */
@Composable
private fun Actions(
    palette: GlassPalette,
    onDecline: () -> Unit,
    answering: Boolean,
    green: Color,
    onAnswer: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        modifier = modifier,
    ) {
        Action(enabled, answering, "拒绝", "拒绝 TA 来电", palette.error, onDecline)
        // The label changes to the connecting text while answering, even though the button is
        // disabled at that point.
        Action(enabled, answering, if (answering) "接通中" else "接听", "接听 TA 来电", green, onAnswer)
    }
}

@Composable
private fun Action(
    enabled: Boolean,
    answering: Boolean,
    label: String,
    description: String,
    ink: Color,
    onClick: () -> Unit,
) {
    // The minimum height of 48dp and width of 52dp keep a usable touch target for short labels.
    // The semantics description replaces the short label for screen readers. The container is the
    // ink colour at 16% alpha, with the full ink colour for the text.
    Button(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 52.dp)
            .semantics { contentDescription = description },
        enabled = enabled && !answering,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = ink.copy(alpha = 0.16f),
            contentColor = ink,
        ),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.28f)),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
