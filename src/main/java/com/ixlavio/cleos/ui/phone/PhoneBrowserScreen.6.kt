/*
 * Adds the read-only detail view of one saved article as entries in a lazy list that the caller
 * owns, so this code only contributes items and not the scrolling container. Paragraph text
 * arrives already split, the header metadata comes from the article entity, and the timestamp
 * comes from the history item rather than the article. Both actions only forward to caller
 * callbacks: open passes the article's url, and delete passes nothing, so the caller decides what
 * to remove and what to show next.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Dates

// Lazy list content of the browser's article detail: a header with the
// article's source, time, title and search note, then one item per
// paragraph, then the action row.
private fun LazyListScope.BrowserArticleDetail(
    paragraphs: List<String>,
    article: WorldArticleEntity,
    palette: GlassPalette,
    item: BrowserHistoryItem,
    onOpenUrl: (String) -> Unit,
    onDelete: () -> Unit
) {
    // The fixed keys "header" and "actions" cannot collide with paragraph keys because those all
    // start with "p:". Lazy lists reject duplicate keys.
    item(key = "header") {
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = article.source.ifBlank { "网页摘要" },
                    color = palette.contentSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Text("·", color = palette.contentSecondary, fontSize = 12.sp)
                // The time shown is the history entry's timeAt, not a field of the article.
                Text(Dates.chatStamp(item.timeAt), color = palette.contentSecondary, fontSize = 12.sp)
            }
            Text(
                text = article.title,
                color = palette.content,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 28.sp
            )
            // The search note is omitted entirely when the query is blank.
            if (article.searchQuery.isNotBlank()) {
                Text(
                    text = "搜过：${article.searchQuery}",
                    color = palette.accentContent,
                    fontSize = 13.sp
                )
            }
        }
    }
    // Keys are built from the index, for example "p:0" and "p:1", so a key follows a position
    // rather than its text. An empty list adds no items, and the actions then sit directly under
    // the header.
    items(paragraphs.indices.toList(), key = { "p:$it" }) { i ->
        Text(
            text = paragraphs[i],
            color = palette.content,
            fontSize = 15.sp,
            lineHeight = 26.sp,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
    }
    item(key = "actions") {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The url is forwarded as stored, with no check here that it is non-blank.
            TextButton(onClick = { onOpenUrl(article.url) }) {
                Icon(Icons.Filled.OpenInBrowser, null, tint = palette.contentSecondary, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("打开原文", color = palette.contentSecondary, fontSize = 12.sp)
            }
            TextButton(onClick = onDelete) {
                // Delete takes the fixed Rust colour instead of a palette colour, so its tint
                // stays the same whatever palette is passed.
                Icon(Icons.Filled.Delete, null, tint = GlassPalette.Rust, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("删除", color = GlassPalette.Rust, fontSize = 12.sp)
            }
        }
    }
}
