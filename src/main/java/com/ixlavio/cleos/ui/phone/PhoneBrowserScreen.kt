/*
 * Shows one phone owner's browsing records and lets the user delete one page or clear them all. An
 * owner id and label are derived from the arguments, and a snapshot is built from the articles for
 * that owner. Selection and pending-delete state are kept per owner and passed into GlassPage's
 * content and overlay lambdas. The system back press goes to handleBack together with the current
 * selection. A dialog is laid over the page whenever a single deletion or a clear-all is pending.
 */
package com.ixlavio.cleos.ui.phone

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.LocalPageShown
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight

// Browser page of a companion's phone, or of the user's own phone when isMyPhone is set.
// Shows the browsing history and searches and confirms deleting one page or clearing all of them.
@Composable
fun PhoneBrowserScreen(
    ta: CompanionEntity?,
    isMyPhone: Boolean = false,
    articles: List<WorldArticleEntity>,
    bottomInset: Dp,
    onBack: () -> Unit,
) {
    val appContainer = appContainer()
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // The user's own phone is keyed by -1.
    val ownerId = if (isMyPhone) -1L else ta?.id ?: 0L
    // A null or blank companion name yields the fixed label "TA".
    val label = if (isMyPhone) "我" else ta?.name?.trim()?.takeIf { it.isNotEmpty() } ?: "TA"
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Overlay content starts below both the status bar inset and the top bar.
    val contentTop = statusTop + topBarHeight
    // The snapshot is rebuilt only when the owner or the article list changes, not on every
    // recomposition.
    val snapshot = remember(ownerId, articles) {
        PhoneBrowserData.build(ownerId, articles)
    }
    // Records count only if their id is positive, they belong to this owner and their space is
    // "outside". This lets hasAnyBrowserRecords be true even when the snapshot's searches and
    // history are empty.
    val hasOutsideRecords = remember(ownerId, articles) {
        articles.any { it.id > 0L && it.companionId == ownerId && it.space == "outside" }
    }
    // rememberSaveable keeps the selection across recreation. Keying it by ownerId resets the
    // selection when the phone owner changes.
    var selectedArticleId by rememberSaveable(ownerId) { mutableStateOf<Long?>(null) }
    var pendingDeleteArticle by remember(ownerId) { mutableStateOf<WorldArticleEntity?>(null) }
    var pendingClearAll by remember(ownerId) { mutableStateOf(false) }
    // The result is null when the selected id is no longer in the history, for example after that
    // article is gone from a rebuilt snapshot.
    val selectedItem = remember(selectedArticleId, snapshot.history) {
        if (selectedArticleId != null) {
            snapshot.history.firstOrNull { it.article.id == selectedArticleId }
        } else {
            null
        }
    }
    val pageShown = LocalPageShown.current
    // Back presses are intercepted only while this page is shown.
    BackHandler(enabled = pageShown) {
        handleBack(selectedItem, onBack) {
            selectedArticleId = it
        }
    }
    val hasAnyBrowserRecords = hasOutsideRecords || snapshot.searches.isNotEmpty() || snapshot.history.isNotEmpty()
    GlassPage(
        topBar = { backdrop ->
            browserContent(
                selectedItem = selectedItem,
                label = label,
                onOpenArticle = { selectedArticleId = it },
                onBack = onBack,
                backdrop = backdrop,
            )
        },
        content = {
            browserOverlay(
                selectedItem = selectedItem,
                label = label,
                isMyPhone = isMyPhone,
                snapshot = snapshot,
                hasAnyBrowserRecords = hasAnyBrowserRecords,
                contentTop = contentTop,
                bottomInset = bottomInset,
                ownerId = ownerId,
                uriHandler = uriHandler,
                appContainer = appContainer,
                pendingClearAll = pendingClearAll,
                selectedArticleId = selectedArticleId,
                pendingDeleteArticle = pendingDeleteArticle,
            )
        },
    )
    // The local copy lets the null check smart-cast the delegated state.
    val deleteTarget = pendingDeleteArticle
    if (deleteTarget != null || pendingClearAll) {
        // Dismissing the dialog clears both pending flags, so neither deletion stays armed.
        Dialog(
            onDismissRequest = {
                pendingDeleteArticle = null
                pendingClearAll = false
            },
        ) {
            // The dialog gets the scope, the container and setters for both pending values and the
            // selection, so its actions can reset this screen's state.
            deleteDialogContent(palette, deleteTarget, pendingClearAll, { pendingDeleteArticle = it }, { pendingClearAll = it }, scope, appContainer, ownerId, { selectedArticleId = it }, isMyPhone, label)
        }
    }
}
