/*
 * Debug-only screen that draws sample letter envelopes on a scrolling gradient so their look can
 * be checked by eye. Two boolean intent extras pick the set: "compare" shows a textured theme next
 * to a plain copy, "small" shows one recoloured envelope, and neither shows three. Each envelope
 * gets a LetterEntity built from a theme, and its tap and long-press callbacks write into one text
 * state shown at the top.
 */
package com.ixlavio.cleos.qa

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.EnvelopeThemes
import com.ixlavio.cleos.data.InstantLetterData
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.ui.letters.LetterEnvelope

class EnvelopePreviewQaActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only allowed on a debuggable build running in the emulator.
        check(Build.HARDWARE in setOf("ranchu", "goldfish") && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // When both extras are set, "compare" wins, because the style choice below tests it first.
        val smallFont = intent.getBooleanExtra("small", false)
        val comparison = intent.getBooleanExtra("compare", false)
        // One instant, a minute in the past, is reused for every fixture so all envelopes carry
        // the same value.
        val now = System.currentTimeMillis() - 60_000L
        setContent {
            MaterialTheme {
                // Starts as a hint; the tap and long-press callbacks replace it, and Text(action)
                // recomposes to show the last gesture.
                var action by remember { mutableStateOf("轻点信封 · 长按菜单") }
                Column(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(listOf(Color(0xFFBCAACF), Color(0xFFF2E8ED)))
                    ).statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(action)
                    // The plain copy in compare mode differs from this theme only by its id and
                    // decoration = "none", so any visible difference comes from the decoration.
                    val sage = EnvelopeThemes.builtIn.last()
                    // Compare mode gives two styles, small mode one, and the default three: the
                    // last built-in theme, the first built-in theme, and a recoloured copy.
                    val styles = if (comparison) listOf(sage, sage.copy(id = "flat-preview", decoration = "none"))
                        else if (smallFont) listOf(sage.copy(envelopeInk = 0xFF282D48, seal = 0xFFFFFCFF)) else listOf(sage, EnvelopeThemes.builtIn[0], sage.copy(id = "custom-preview", envelopeInk = 0xFF282D48, seal = 0xFFFFFCFF))
                    styles.forEachIndexed { index, style ->
                        if (comparison) Text(if (index == 0) "雾光织纹 · 图片纹理 + 实时文字" else "相同底色 · 纯色对照")
                        // Only the third default style, index 2, is drawn as outgoing, so that
                        // envelope sits on the right, has sender "me" and has no leading label.
                        val mine = !smallFont && index == 2
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
                            if (!mine) { Text("TA", Modifier.padding(top = 12.dp)); Spacer(Modifier.width(12.dp)) }
                            // The ids run 1, 2, 3 from index + 1; weight(1f, fill = false) lets
                            // the envelope shrink beside the label without being stretched to fill
                            // the row.
                            LetterEnvelope(LetterEntity(
                                index + 1L, 1L, if (mine) "me" else "ai", "Fixture body never appears on the envelope", now, now,
                                if (index == 0 && !smallFont) now else null, null, null, "instant",
                                when { comparison -> "给你的一封信"; index == 0 && !smallFont -> ""; else -> "写给认真完成今天的你，一封很长标题的信" },
                                InstantLetterData.encode(style)
                            ), if (comparison) "TA" else if (mine) "我" else if (index == 0 && !smallFont) "TA" else "这是一位名字特别长的 TA", Modifier.weight(1f, fill = false), { action = "已点按信封" }, { action = "已长按信封" })
                        }
                    }
                    // Trailing text below the last envelope.
                    Text("后续聊天仍然在这里")
                }
            }
        }
    }
}
