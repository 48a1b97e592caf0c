package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import java.time.LocalDate
import java.time.YearMonth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.PaddingValues

@Composable
private fun GlassActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    val p = LocalGlassPalette.current
    // The row fill is 8% content alpha on dark palettes and 5% on light ones.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(p.content.copy(alpha = if (p.dark) 0.08f else 0.05f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the label text beside it names the action.
        Icon(icon, null, Modifier.size(18.dp), tint = p.contentSecondary)
        Text(label, color = p.content, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * In-app graphical date picker shown as a glass [Dialog] on the current glass palette.
 * An [initial] date after [today] starts the selection at [today].
 */
@Composable
private fun GlassDatePickerDialog(
    initial: LocalDate,
    today: LocalDate,
    canResetToFirstSaid: Boolean,
    onResetToFirstSaid: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    val p = LocalGlassPalette.current
    // Remembered without keys, so later changes to initial or today do not reset a selection
    // already made while the dialog stays open. A future initial is clamped to today.
    var selected by remember { mutableStateOf(if (initial.isAfter(today)) today else initial) }
    // Opens on the month of the clamped selection, so a future initial shows today's month rather
    // than a later one.
    var displayedMonth by remember { mutableStateOf(YearMonth.from(selected)) }
    var pickingYear by remember { mutableStateOf(false) }
    // Derived from today on every composition, not remembered, so it follows the today passed in.
    val currentYm = YearMonth.from(today)

    Dialog(onDismissRequest = onDismiss) {
        GlassSurface(Modifier.width(326.dp), style = p.card, shape = GlassShape.Rounded(28.dp), contentPadding = PaddingValues(20.dp)) {
            // All picker state is held here and passed down with its setter, so DatePickerContent
            // only reads values and reports changes.
            DatePickerContent(
                today = today,
                p = p,
                selected = selected,
                onSelect = { selected = it },
                displayedMonth = displayedMonth,
                onMonth = { displayedMonth = it },
                pickingYear = pickingYear,
                onPickingYear = { pickingYear = it },
                currentYm = currentYm,
                canResetToFirstSaid = canResetToFirstSaid,
                onResetToFirstSaid = onResetToFirstSaid,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
            )
        }
    }
}
