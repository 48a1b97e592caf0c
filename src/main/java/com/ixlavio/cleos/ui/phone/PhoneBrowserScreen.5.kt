/*
 * Builds parts of a phone browser screen in Compose: a search-field decoration with a placeholder
 * hint, a helper that passes a saved search's query to a submit callback, and a scrollable detail
 * view of a saved article. The detail view splits the article text into paragraphs, caches them
 * per fingerprint and content, and passes them to browserArticleDetailContent inside a
 * TabScrollColumn placed between the top bar and the bottom inset.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.TabScrollColumn

// Decoration of the search field: a hint is shown behind the text field while the input is empty.
@Composable
private fun searchFieldDecoration(palette: GlassPalette, searchInput: MutableState<String>, innerTextField: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.CenterStart) {
        // innerTextField is drawn after the hint, so the Box stacks the typed text on top of it.
        if (searchInput.value.isEmpty()) {
            Text(text = "\u8f93\u5165\u641c\u7d22\u8bcd\u6253\u5f00\u624b\u673a\u6d4f\u89c8\u5668\u641c\u7d22\u2026", color = palette.contentSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        innerTextField()
    }
}

/**
 * Only the query is forwarded; the item's other fields are ignored.
 */
private fun submitBrowserSearch(onSearchSubmit: (String) -> Unit, search: BrowserSearchItem) {
    onSearchSubmit(search.query)
}

@Composable
private fun BrowserArticleDetail(item: BrowserHistoryItem, contentTop: Dp, bottomInset: Dp, onOpenUrl: (String) -> Unit, onDelete: () -> Unit) {
    val palette = LocalGlassPalette.current
    val article = item.article
    // Paragraphs are separated by blank lines; blank fragments are dropped.
    val paragraphs = remember(article.fingerprint, article.content) {
        // A blank line may hold spaces, so "a\n \nb" gives ["a", "b"], while a single newline
        // stays inside its paragraph.
        article.content.split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }
    }
    // The fade stops 10dp above the bottom inset, and the padding adds 14dp on top and 28dp below
    // so the first and last items clear the bars.
    TabScrollColumn(modifier = Modifier.fillMaxSize().fadeUnderTopBar(contentTop, bottomInset - 10.dp), contentPadding = PaddingValues(top = contentTop + 14.dp, bottom = bottomInset + 28.dp), verticalArrangement = Arrangement.spacedBy(16.dp), buildContent = {
        browserArticleDetailContent(paragraphs, article, palette, item, onOpenUrl, onDelete, this)
    })
}
