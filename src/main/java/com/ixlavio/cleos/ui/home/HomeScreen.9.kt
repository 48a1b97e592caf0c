package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.UserAvatars
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassTextField
import java.time.LocalDate
import java.time.YearMonth

// Picking the current year keeps the displayed month from going past today's month.
private fun onYearPicked(
    yr: Int, today: LocalDate,
    displayedMonth: MutableState<YearMonth>, pickingYear: MutableState<Boolean>,
) {
    // Only the current year is clamped: picking it while month 9 is shown and today is in month 3
    // gives month 3. Earlier years keep the shown month.
    val m = if (yr == today.year && displayedMonth.value.monthValue > today.monthValue) {
        today.monthValue
    } else {
        displayedMonth.value.monthValue
    }
    displayedMonth.value = YearMonth.of(yr, m)
    // The year picker closes only after the new month is set.
    pickingYear.value = false
}

private fun onConfirmSelected(onConfirm: (LocalDate) -> Unit, selected: MutableState<LocalDate>) {
    onConfirm(selected.value)
}

@Composable
private fun MonthNavButton(icon: ImageVector, enabled: Boolean, label: String, onClick: () -> Unit) {
    val p = LocalGlassPalette.current
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(p.content.copy(alpha = if (p.dark) 0.08f else 0.05f))
            .then(if (enabled) Modifier.clickable(enabled = true, onClickLabel = label, onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = p.content.copy(alpha = if (enabled) 0.90f else 0.25f),
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = remember(onSave) { { onSave(text.trim()) } }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = {
            GlassTextField(
                text,
                remember { { v: String -> if (v.length <= 24) text = v } },
                Modifier.fillMaxWidth(),
                placeholder = { Text("Name") },
                singleLine = true,
            )
        },
    )
}

// ── Per-AI + “Me” avatars ───────────────────────────────────────────────────

private suspend fun setAvatar(c: AppContainer, req: AvatarRequest, fileName: String?) {
    // The "when" is exhaustive over Who, so a new value must get a branch here.
    when (req.who) {
        Who.Ai -> c.companions.setAvatar(req.taId, fileName, null, req.createdAt)
        Who.Me -> c.companions.setDefaultUserAvatar(req.previous, fileName)
        Who.MeForTa -> c.companions.setUserAvatar(
            UserAvatars.Target(req.taId, req.createdAt, req.previous),
            fileName,
        )
    }
}
