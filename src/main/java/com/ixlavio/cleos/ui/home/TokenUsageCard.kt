package com.ixlavio.cleos.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.db.MessageUsageRow
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassChip
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/** Token 用量: range chips (日/周/月/总), the hero count, an ECG pulse strip and the per-period rows. */
@Composable
fun TokenUsageCard(usageRows: List<MessageUsageRow>, today: LocalDate, taName: String) {
    val palette = LocalGlassPalette.current
    var range by rememberSaveable { mutableStateOf(TokenRange.DAY) }
    val summary = remember(usageRows, range, today) { HomeTokenUsage.summarize(usageRows, range, today) }
    val hero = HomeTokenUsage.formatHero(summary.total)
    GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(24.dp), contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${range.menuLabel} · $taName", Modifier.weight(1f), color = palette.contentSecondary, fontSize = 13.sp)
                TokenRange.entries.forEach { r -> GlassChip(r.shortLabel, r == range, { range = r }, compact = true) }
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(hero.value, color = palette.content, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
                Text(hero.unit, color = palette.contentSecondary, fontSize = 13.sp)
            }
            TokenPulseStrip(summary.pulseBeats)
            summary.detailRows.forEach { row ->
                Row {
                    Text(row.label, Modifier.weight(1f), color = palette.contentSecondary, fontSize = 12.sp)
                    Text(HomeTokenUsage.formatFull(row.total), color = palette.content, fontSize = 12.sp)
                    row.cacheRate?.let { Text("  缓存 ${(it * 100).toInt()}%", color = palette.contentTertiary, fontSize = 12.sp) }
                }
            }
        }
    }
}

/** The ECG strip: a sweep runs left to right and each beat it passes gets a fresh height. */
@Composable
private fun TokenPulseStrip(beats: List<TokenPulseBeat>) {
    val sweep by rememberInfiniteTransition(label = "tokenPulse").animateFloat(
        0f, 1f, infiniteRepeatable(tween(TokenMotionTokens.PulseSweepMs, easing = LinearEasing), RepeatMode.Restart),
        label = "tokenPulseSweep",
    )
    val live = remember(beats) { mutableStateListOf<Float>().apply { addAll(beats.map { it.amplitude }) } }
    LaunchedEffect(beats) {
        snapshotFlow { sweep }.collect(
            TokenPulseChartCollector(Ref.FloatRef(), Ref.IntRef(), beats, IntArray(beats.size), live),
        )
    }
    Canvas(Modifier.fillMaxWidth().height(44.dp)) {
        val mid = size.height / 2f
        val path = Path().apply {
            moveTo(0f, mid)
            beats.forEachIndexed { i, beat ->
                val x = beat.xFraction * size.width
                val amp = (live.getOrNull(i) ?: beat.amplitude) * mid * 0.9f
                lineTo(x - 6f, mid)
                lineTo(x - 2f, mid - amp)
                lineTo(x + 2f, mid + amp * 0.5f)
                lineTo(x + 6f, mid)
            }
            lineTo(size.width, mid)
        }
        drawPath(path, TokenMotionTokens.PulseColor.copy(alpha = 0.85f), style = Stroke(width = 2.dp.toPx()))
        drawCircle(TokenMotionTokens.PulseColor, 3.dp.toPx(), Offset(sweep * size.width, mid))
    }
}
