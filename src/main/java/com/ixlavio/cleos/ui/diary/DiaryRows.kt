package com.ixlavio.cleos.ui.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.LocalGlassPalette
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

/** The diary tab's chip filters; [empty]/[hint] are the empty-state lines. */
enum class DiaryFilter(val label: String, val empty: String, val hint: String) {
    All("全部", "还没有日记", "点右下角写下今天的第一篇"),
    Mine("我写的", "你还没写过日记", "点右下角写下今天的第一篇"),
    Theirs("TA 写的", "TA 还没写过日记", "TA 写下的日记会出现在这里"),
    Secrets("小秘密", "还没有小秘密", "只写给自己的话，可以放在这里"),
}

/** One card of the timeline; [writer] is the TA's id for an entry a TA wrote, null for the user's. */
data class DiaryCard(
    val id: Long,
    val date: LocalDate,
    val title: String,
    val excerpt: String,
    val cover: File?,
    val imageCount: Int,
    val writer: Long?,
    val secret: Boolean,
)

/** A timeline row: a month header or an entry card. */
sealed interface DiaryRow {
    data class Month(val month: YearMonth) : DiaryRow
    data class Entry(val card: DiaryCard) : DiaryRow
}

/** The section title pill above the diary filters. */
object DiaryFolderButton {
    @Composable
    fun Pill(label: String, icon: ImageVector, selected: Boolean, newEntry: Boolean) {
        val glass = LocalGlassPalette.current
        Row(
            Modifier.clip(CircleShape).background(glass.content.copy(alpha = if (selected) 0.14f else 0.06f))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(16.dp), tint = glass.content)
            Text(label, color = glass.content, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            // A new entry is written into this folder.
            if (newEntry) Text("+", color = glass.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
