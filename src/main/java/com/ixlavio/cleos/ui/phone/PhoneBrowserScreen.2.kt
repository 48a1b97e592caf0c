/*
 * Three composables make up a phone browser page: a top bar, a body that switches between the
 * history list and one article's detail, and the card for the delete and clear-all confirmation.
 * They share no state of their own. The caller passes in the same MutableState holders, and each
 * composable writes to them. Setting selectedArticleId to an article id or to null moves between
 * the list and the detail view. Setting pendingDeleteArticle or pendingClearAll only stages a
 * request, and those holders are then passed to the dialog content, which acts on them.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.ui.common.GlassTopBar
import kotlinx.coroutines.CoroutineScope

// Top bar of the browser page. Back leaves the article detail first, then the screen.
@Composable
fun PhoneBrowserTopBar(
    selectedItem: BrowserHistoryItem?,
    taName: String,
    selectedArticleId: MutableState<Long?>,
    onBack: () -> Unit,
    glassPage: BoxScope,
    page: Backdrop
) {
    // The title switches on selectedItem alone. It uses a fixed detail title when an item is
    // selected and otherwise builds a title from taName.
    GlassTopBar(
        title = if (selectedItem != null) "浏览详情" else "${taName}的浏览器",
        backdrop = page,
        leading = {
            GlassIconButton(
                icon = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "返回",
                onClick = remember(selectedItem, selectedArticleId, onBack) {
                    {
                        if (selectedItem != null) {
                            // Only the shared id is cleared here and onBack is not called, so one
                            // press leaves only the detail view.
                            selectedArticleId.value = null
                        } else {
                            onBack()
                        }
                    }
                },
                backdrop = page
            )
        }
    )
}

// Shows the article detail when an article is selected, otherwise the browsing history.
@Composable
fun PhoneBrowserPageContent(
    selectedItem: BrowserHistoryItem?,
    taName: String,
    isMyPhone: Boolean,
    snapshot: BrowserSnapshot,
    hasAnyBrowserRecords: Boolean,
    contentTop: Dp,
    bottomInset: Dp,
    ownerId: Long,
    uriHandler: UriHandler,
    c: AppContainer,
    pendingClearAll: MutableState<Boolean>,
    selectedArticleId: MutableState<Long?>,
    pendingDeleteArticle: MutableState<WorldArticleEntity?>,
    glassPage: BoxScope
) {
    // A non-null selectedItem is the only thing that chooses the detail branch.
    if (selectedItem != null) {
                // Failures to open a link are ignored.
                val onOpenUrl: (String) -> Unit = remember(uriHandler, glassPage) {
                    { url ->
                        runCatching { uriHandler.openUri(url) }
                        // The Result from runCatching is dropped, so the lambda returns Unit
                        // whether or not openUri throws.
                        Unit
                    }
                }
                // Nothing is deleted here. The selected article is only stored in
                // pendingDeleteArticle, and that same holder is later given to the confirmation
                // dialog.
                val onDelete = remember(pendingDeleteArticle, selectedItem) {
                    { pendingDeleteArticle.value = selectedItem.article }
                }
                BrowserArticleDetail(
                    item = selectedItem,
                    contentTop = contentTop,
                    bottomInset = bottomInset,
                    onOpenUrl = onOpenUrl,
                    onDelete = onDelete
                )
            } else {
                // The opener is rebuilt only when the owner, container, handler, phone flag or
                // name changes, not on every recomposition.
                val urlOpener = remember(ownerId, uriHandler, c, isMyPhone, taName) {
                    urlOpenerFor(ownerId, c, uriHandler, isMyPhone, taName)
                }
                // Clear-all only raises the shared flag. Nothing is removed until the dialog that
                // reads pendingClearAll acts on it.
                val onClearAll = remember(pendingClearAll) {
                    { pendingClearAll.value = true }
                }
                // Only the article's id is stored, not the history item itself.
                val onSelect = remember(selectedArticleId) {
                    { item: BrowserHistoryItem -> selectedArticleId.value = item.article.id }
                }
                BrowserHistoryContent(
                    taName = taName,
                    isMyPhone = isMyPhone,
                    snapshot = snapshot,
                    hasAnyBrowserRecords = hasAnyBrowserRecords,
                    contentTop = contentTop,
                    bottomInset = bottomInset,
                    urlOpener = urlOpener,
                    onClearAll = onClearAll,
                    onSelect = onSelect
                )
            }
}

// Rounded card that holds the delete / clear-all confirmation.
@Composable
fun PhoneBrowserDialogSurface(
    palette: GlassPalette,
    deleteTarget: WorldArticleEntity?,
    pendingClearAll: MutableState<Boolean>,
    pendingDeleteArticle: MutableState<WorldArticleEntity?>,
    scope: CoroutineScope,
    c: AppContainer,
    ownerId: Long,
    selectedArticleId: MutableState<Long?>,
    isMyPhone: Boolean,
    taName: String
) {
    // The card takes the full available width, uses the palette's card colour, and has 28 dp
    // corners with 22 dp padding.
    GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    style = palette.card,
                    shape = GlassShape.Rounded(cornerRadius = 28.dp),
                    contentPadding = PaddingValues(22.dp)
                ) {
                    // The arguments are passed by position, so their order must match
                    // PhoneBrowserDialogContent's parameters. The final `this` passes the
                    // surface's content scope through to the dialog content.
                    PhoneBrowserDialogContent(
                        palette,
                        deleteTarget,
                        pendingClearAll,
                        pendingDeleteArticle,
                        scope,
                        c,
                        ownerId,
                        selectedArticleId,
                        isMyPhone,
                        taName,
                        this
                    )
                }
}
