/*
 * Renders the action row for one article in the phone browser's lazy list. Both buttons only
 * forward to callbacks supplied by the caller, so opening and deleting happen outside this
 * composable.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.WorldOutside
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.GlassPalette

// Action row under an article's detail: an open-original button, shown only when the
// article has a valid origin URL, and a delete button.
@Composable
private fun LazyItemScope.ArticleDetailRow(
    article: WorldArticleEntity,
    palette: GlassPalette,
    onOpenUrl: (String) -> Unit,
    onDelete: () -> Unit,
) {
    // The 20dp horizontal padding insets the row inside the list item, and spacedBy puts 8dp
    // between the two buttons when both are shown.
    Row(
        modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // When WorldOutside.validUrl rejects originUrl, the button is left out entirely rather
        // than disabled, so onOpenUrl only receives URLs that passed that check.
        if (WorldOutside.validUrl(article.originUrl)) {
            TextButton(
                onClick = { onOpenUrl(article.originUrl) },
            ) {
                Text("原网页")
            }
        }
        // onDelete is passed straight through, so any confirmation or removal of the record is up
        // to the caller.
        TextButton(
            onClick = onDelete,
        ) {
            // The label is tinted with palette.error, unlike the default-coloured open button.
            Text("删除这条记录", color = palette.error)
        }
    }
}
