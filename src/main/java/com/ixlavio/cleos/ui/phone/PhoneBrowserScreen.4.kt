/*
 * Builds the browser history tab of a phone screen as a series of keyed lazy-list items. The
 * single extension function reads a BrowserSnapshot and emits items in a fixed order: the search
 * bar, then the recent-search chips if there are any, then the history header, then either the
 * empty notice or one row per history entry. The query text lives in a MutableState that the
 * caller owns. It is read and written only through readSearchInput and writeSearchInput, so each
 * edit triggers recomposition of the bar. The function never changes the snapshot itself. Every
 * action goes back to the caller through onSearchSubmit, onOpenArticle or onClearAll.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface

// Adds the list items of the browser history tab: the search bar, recent searches, the history
// header and the history entries or the empty notice.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.addBrowserHistoryItems(
    snapshot: BrowserSnapshot,
    palette: GlassPalette,
    taName: String,
    isMyPhone: Boolean,
    hasAnyRecords: Boolean,
    onClearAll: () -> Unit,
    searchInput: MutableState<String>,
    focusManager: FocusManager,
    onSearchSubmit: (String) -> Unit,
    onOpenArticle: (BrowserHistoryItem) -> Unit,
) {
    // ── 搜索框（支持回车直接搜索）──
    item(key = "search-bar") {
        // The notice style is copied with shadowAlpha set to 0f, so the capsule draws without a
        // shadow. The fixed key "search-bar" keeps this item's identity stable while the items
        // below it appear and disappear.
        GlassSurface(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            style = palette.notice.copy(shadowAlpha = 0f),
            shape = GlassShape.Capsule,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon has a null content description because it only decorates the field.
                Icon(Icons.Rounded.Search, null, Modifier.size(18.dp), tint = palette.contentSecondary)
                // The value is read from the shared state on every recomposition. The
                // decorationBox hands the inner text field, the palette and the same state to
                // searchFieldContent, which lays out the visible field content.
                BasicTextField(
                    value = readSearchInput(searchInput),
                    onValueChange = {
                        // 超过 160 个字符的输入不接受
                        if (it.length <= 160) {
                            // An edit that would exceed 160 characters is dropped whole, not cut
                            // down. For example, pasting 200 characters leaves the previous text
                            // unchanged, while an edit that results in exactly 160 characters is
                            // accepted.
                            writeSearchInput(searchInput, it)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = palette.content, fontSize = 14.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        confirmSearch(focusManager, onSearchSubmit, searchInput)
                    }),
                    cursorBrush = SolidColor(palette.accentContent),
                    decorationBox = { inner -> searchFieldContent(palette, searchInput, inner) },
                )
                // The clear icon and the search button appear only when the text has a
                // non-whitespace character. For "   " both stay hidden. The IME search action
                // above still calls confirmSearch whatever the text is.
                if (readSearchInput(searchInput).isNotBlank()) {
                    // Tapping the icon writes an empty string to the shared state, which also
                    // hides this icon and the search button on the next recomposition. It does not
                    // touch focus.
                    Icon(
                        Icons.Rounded.Cancel,
                        contentDescription = "清空输入",
                        modifier = Modifier
                            .size(17.dp)
                            .clip(CircleShape)
                            .clickable { writeSearchInput(searchInput, "") },
                        tint = palette.contentSecondary.copy(alpha = 0.7f),
                    )
                    // The button calls the same confirmSearch as the IME search action, with the
                    // same focus manager, callback and state, so both ways of searching behave
                    // alike. Its tint alpha is 0.24 on dark palettes and 0.14 on light ones.
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(palette.accent.copy(alpha = if (palette.dark) 0.24f else 0.14f))
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "打开浏览器搜索",
                            ) { confirmSearch(focusManager, onSearchSubmit, searchInput) }
                            .padding(horizontal = 11.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "搜索",
                            color = palette.accentContent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
    // ── 最近搜过时显示搜索记录 chip 列表 ──
    if (snapshot.searches.isNotEmpty()) {
        // This item is emitted only while snapshot.searches is non-empty. The list then gains or
        // loses the "recent-searches" key without disturbing the keys of the other items.
        item(key = "recent-searches") {
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "最近搜过",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // This clear control calls onClearAll, the same callback as the header's clear
                    // control. The header shows its own control only when this row is absent.
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(palette.error.copy(alpha = if (palette.dark) 0.14f else 0.08f))
                            .clickable(onClick = onClearAll)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.DeleteOutline,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = palette.error,
                        )
                        Text(
                            "清除",
                            color = palette.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // FlowRow wraps the chips onto further lines when they do not fit, with 8dp
                // between chips and between lines.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The chips follow the order of snapshot.searches. Tapping a chip passes that
                    // search item and onSearchSubmit to onSearchItemClick. A long query is kept to
                    // one line and ends in an ellipsis.
                    snapshot.searches.forEach { item ->
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(palette.content.copy(alpha = if (palette.dark) 0.12f else 0.07f))
                                .clickable { onSearchItemClick(onSearchSubmit, item) }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Rounded.History,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = palette.contentSecondary,
                            )
                            Text(
                                text = item.query,
                                color = palette.content,
                                fontSize = 13.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
    // ── 浏览历史 ──
    item(key = "history-header") {
        // The header is always emitted, even when the history is empty, so the empty notice below
        // always has a title above it.
        Row(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "最近浏览",
                color = palette.contentSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count appears only when there is at least one entry. With three entries it
                // reads "3 条".
                if (snapshot.history.isNotEmpty()) {
                    Text(
                        "${snapshot.history.size} 条",
                        color = palette.contentSecondary,
                        fontSize = 12.sp,
                    )
                }
                // This clear control shows only when the caller reports records and no search
                // chips are shown. When searches exist, the clear control sits in the
                // recent-searches row instead, so the two never appear together. If hasAnyRecords
                // is false and there are no searches, no clear control is shown at all.
                if (hasAnyRecords && snapshot.searches.isEmpty()) {
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(palette.error.copy(alpha = if (palette.dark) 0.14f else 0.08f))
                            .clickable(onClick = onClearAll)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Rounded.DeleteOutline,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = palette.error,
                        )
                        Text(
                            "清除",
                            color = palette.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
    // An empty history replaces the entry rows with a single notice item under the "empty" key.
    // Otherwise the rows follow.
    if (snapshot.history.isEmpty()) {
        item(key = "empty") {
            // No style is passed here, unlike the search bar, so the surface uses GlassSurface's
            // own default style with a 24dp rounded shape.
            GlassSurface(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(20.dp),
                shape = GlassShape.Rounded(24.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title puts taName directly in front of a fixed phrase.
                    Text(
                        "${taName}的浏览器很干净",
                        color = palette.content,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // isMyPhone chooses the hint. On the user's own phone, it says only that
                    // searches made in the box above will stay here. Otherwise, it says that TA's
                    // own searches and browsing will appear, and that the box above can also be
                    // used to search.
                    Text(
                        if (isMyPhone) "你在上方搜索框里搜过的记录会留在这里。" else "TA 在聊天或独处时自己上网搜索、浏览过的网页会安静留在这里，也可以直接在上方搜索框里搜索。",
                        color = palette.contentSecondary,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    } else {
        // Each row is keyed by its article id. Compose lazy lists reject duplicate keys, so ids
        // must be unique within snapshot.history. Keying by id keeps row state attached to the
        // right article when entries are added or removed.
        items(
            count = snapshot.history.size,
            key = { index -> snapshot.history[index].article.id },
        ) { index ->
            browserHistoryItemContent(snapshot.history, palette, onOpenArticle, index)
        }
    }
}
