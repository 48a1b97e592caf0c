package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.LocalGlassPalette

/** An alert dialog on the glass card colours of the current palette. */
@Composable
fun GlassAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    val palette = LocalGlassPalette.current
    val base = if (palette.dark) Color(0xFF202024) else Color.White
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = RoundedCornerShape(28.dp),
        containerColor = palette.card.tint.copy(alpha = .9f).compositeOver(base),
        titleContentColor = palette.content,
        textContentColor = palette.contentSecondary,
    )
}

/**
 * A capsule text button for dialogs. [primary] and [emphasized] set the text in the accent
 * colour, [filledAccent] fills the capsule with it; [compact] makes it smaller.
 */
@Composable
fun GlassDialogPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    compact: Boolean = false,
    emphasized: Boolean = false,
    filledAccent: Boolean = false,
) {
    val palette = LocalGlassPalette.current
    val accent = primary || emphasized
    Text(
        text,
        modifier
            .alpha(if (enabled) 1f else .5f)
            .clip(RoundedCornerShape(50))
            .background(if (filledAccent) palette.accent else palette.content.copy(alpha = .07f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 18.dp, vertical = if (compact) 6.dp else 10.dp),
        color = when {
            filledAccent -> Color.White
            accent -> palette.accentContent
            else -> palette.content
        },
        fontSize = if (compact) 13.sp else 14.sp,
        fontWeight = if (accent || filledAccent) FontWeight.SemiBold else FontWeight.Normal,
    )
}
