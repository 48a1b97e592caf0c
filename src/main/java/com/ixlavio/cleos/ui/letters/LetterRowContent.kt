/*
 * Lays out one letter row inside a Box. The row has a header with a sender label and a timestamp,
 * a preview of at most two lines, and an optional unread dot. All three are derived from the
 * letter's draft, author, sourceType, title, content and readAt fields. The palette supplies every
 * color, and name goes into the label for letters from anyone other than "me". Content must be
 * called from a BoxScope.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Dates

internal class LetterRowContent(
    private val letter: LetterEntity,
    private val palette: GlassPalette,
    private val name: String,
) {
    @Composable
    fun BoxScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column all the width the dot leaves free.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Draft is checked first, so a draft gets the draft label whoever wrote it.
                    val who = when {
                        letter.draft -> "草稿"
                        letter.author == "me" -> "你寄出的"
                        else -> "${name}写来的"
                    }
                    Text(
                        who,
                        color = palette.accentContent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // This weighted spacer pushes the timestamp to the right edge.
                    Spacer(Modifier.weight(1f))
                    // Uses the delivery time when set, otherwise the creation time.
                    Text(
                        Dates.chatStamp(letter.deliverAt ?: letter.createdAt),
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // 即时书信显示标题，普通信件显示正文摘要
                val heading = if (letter.sourceType == "instant" && !letter.draft) {
                    // When the title is blank it is replaced by a hint: unread letters from "ai"
                    // get one text, and all others get the generic prompt.
                    letter.title.ifBlank {
                        // 没有标题时按是否未读给出提示
                        if (letter.author == "ai" && letter.readAt == null) "一封未拆开的信"
                        else "点开信封阅读"
                    }
                } else {
                    // Trims the content and collapses each whitespace run, newlines included, to
                    // one space, so "Hi\n\n  there " becomes "Hi there". Content that is empty
                    // after this shows a placeholder.
                    letter.content.trim().replace(Regex("\\s+"), " ")
                        .ifEmpty { "（还没写）" }
                }
                Text(
                    heading,
                    color = palette.content,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 22.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // 对方来信且未读 → 小圆点
            if (letter.author == "ai" && letter.readAt == null) {
                // Same unread test as the hint above. The spacer keeps the dot clear of the text.
                Spacer(Modifier.width(12.dp))
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(palette.accentContent, CircleShape),
                )
            }
        }
    }
}
