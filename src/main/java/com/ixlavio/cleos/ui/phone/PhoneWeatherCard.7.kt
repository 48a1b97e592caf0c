package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

// Animated digit group that animates only the characters that changed since the previous value,
// comparing the two values aligned from the right.
@Composable
private fun WxAnimatedDigitGroup(
    value: String, color: Color, fontSize: TextUnit, lineHeight: TextUnit, fontWeight: FontWeight,
    modifier: Modifier = Modifier,
) {
    // Starting from the current value means the first composition animates nothing, only later
    // changes.
    var prev by remember { mutableStateOf(value) }
    var gen by remember { mutableIntStateOf(0) }
    var animIdx by remember { mutableStateOf<Set<Int>>(emptySet()) }
    LaunchedEffect(value) {
        if (value != prev) {
            val s = mutableSetOf<Int>(); val pl = prev.length
            value.indices.forEach { i ->
                val fromRight = value.length - i
                // Right-aligned index into prev. For example, with prev "99" and value "100", i=0
                // gives pi=-1 (no counterpart), and i=1 and i=2 compare '9' with '0', so all three
                // characters animate.
                val pi = pl - fromRight
                val pc = if (pi >= 0 && pi < pl) prev[pi] else null
                if (pc == null || value[i] != pc) s.add(i)
            }
            // Nothing differs by position: animate every character.
            if (s.isEmpty() && value.isNotEmpty()) value.indices.forEach { s.add(it) }
            // gen rises once per change and is passed to every character.
            animIdx = s; prev = value; gen++
        }
    }
    Row(modifier, Arrangement.Start, Alignment.Bottom) {
        // slot numbers only animated digits in order (0, 1, 2…). Unchanged characters and animated
        // non-digits get 0.
        var slot = 0
        value.forEachIndexed { i, c ->
            val md = i in animIdx; val s = if (md && c.isDigit()) slot++ else 0
            WxAnimatedDigitChar(c, gen, md, s, color, fontSize, lineHeight, fontWeight)
        }
    }
}
