package com.ixlavio.cleos.ui.letters

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.InstantLetterData
import com.ixlavio.cleos.data.db.LetterEntity

/**
 * An instant letter as a closed envelope in its theme: who it is from or to and its title (or a
 * hint when it has none), never its body. Tap opens it, a long press asks for its menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LetterEnvelope(letter: LetterEntity, name: String, modifier: Modifier = Modifier, onClick: () -> Unit, onLongClick: () -> Unit) {
    val theme = InstantLetterData.theme(letter.envelope) ?: InstantLetterData.defaultEnvelope
    val ink = Color(theme.envelopeInk)
    Box(
        modifier.widthIn(max = 280.dp).fillMaxWidth().aspectRatio(1.7f).clip(RoundedCornerShape(14.dp))
            .background(Color(theme.envelope)).envelopeTexture(theme)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        EnvelopeArtwork(theme, opened = letter.author == "ai" && letter.readAt != null, modifier = Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.BottomStart).padding(14.dp)) {
            Text(if (letter.author == "me") "寄给$name" else "${name}寄来", color = ink.copy(alpha = .7f), fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(
                letter.title.ifBlank { if (letter.author == "ai" && letter.readAt == null) "一封未拆开的信" else "点开信封阅读" },
                color = ink, fontSize = 15.sp, fontFamily = FontFamily.Serif, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
