package com.ixlavio.cleos.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassSwitch

/** A capsule choice of the settings pages. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    GlassChip(label, selected, onClick)
}

/** A glass card with an optional title; its content is a column. */
@Composable
fun Section(title: String?, content: @Composable ColumnScope.() -> Unit) {
    val palette = LocalGlassPalette.current
    GlassSurface(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (title != null) Text(title, color = palette.content, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** A card of rows (switches, permission rows) under a title, rows parted by [RowDivider]. */
@Composable
fun ListCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        SettingsGroupLabel(title)
        GlassSurface(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
        }
    }
}

/** A switch row: title, a short subtitle and, when given, a longer explanation under it. */
@Composable
fun ExplainedSwitch(title: String, subtitle: String, detail: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val palette = LocalGlassPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = palette.content, fontSize = 15.sp)
                Text(subtitle, color = palette.contentSecondary, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.width(10.dp))
            GlassSwitch(checked, onChange)
        }
        if (detail != null) Text(detail, color = palette.contentTertiary, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/** A hairline between rows, indented by [inset]. */
@Composable
fun RowDivider(inset: Dp) {
    val palette = LocalGlassPalette.current
    Spacer(Modifier.padding(start = inset).fillMaxWidth().height(0.5.dp).background(palette.content.copy(alpha = .1f)))
}

/** The small label above a group of cards. */
@Composable
fun SettingsGroupLabel(text: String) {
    val palette = LocalGlassPalette.current
    Text(text, Modifier.padding(start = 6.dp, top = 8.dp, bottom = 6.dp), color = palette.contentSecondary, fontSize = 13.sp)
}
