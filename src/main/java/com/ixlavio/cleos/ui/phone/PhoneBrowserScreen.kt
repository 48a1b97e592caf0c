/*
 * Shows one phone owner's browsing records and lets the user delete one page or clear them all. An
 * owner id and label are derived from the arguments, and a snapshot is built from the articles for
 * that owner. Selection and pending-delete state are kept per owner and passed into GlassPage's
 * topBar and content lambdas. The system back press goes to browserHistoryBack together with the current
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
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.ui.common.GlassTopBar
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import com.ixlavio.cleos.ui.common.TabScrollColumn
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.TextButton
import com.ixlavio.cleos.ui.common.Dates
import androidx.compose.runtime.State
import com.ixlavio.cleos.data.WorldReading
import com.ixlavio.cleos.data.WorldTopicSearch
import com.ixlavio.cleos.data.WorldWebSearch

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
    val selectedArticleIdState = rememberSaveable(ownerId) { mutableStateOf<Long?>(null) }
    var selectedArticleId by selectedArticleIdState
    val pendingDeleteArticleState = remember(ownerId) { mutableStateOf<WorldArticleEntity?>(null) }
    var pendingDeleteArticle by pendingDeleteArticleState
    val pendingClearAllState = remember(ownerId) { mutableStateOf(false) }
    var pendingClearAll by pendingClearAllState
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
        browserHistoryBack(selectedItem, onBack, selectedArticleIdState)
    }
    val hasAnyBrowserRecords = hasOutsideRecords || snapshot.searches.isNotEmpty() || snapshot.history.isNotEmpty()
    GlassPage(
        topBar = { backdrop ->
            PhoneBrowserTopBar(
                selectedItem = selectedItem,
                taName = label,
                selectedArticleId = selectedArticleIdState,
                onBack = onBack,
                glassPage = this,
                page = backdrop,
            )
        },
        content = {
            PhoneBrowserPageContent(
                selectedItem = selectedItem,
                taName = label,
                isMyPhone = isMyPhone,
                snapshot = snapshot,
                hasAnyBrowserRecords = hasAnyBrowserRecords,
                contentTop = contentTop,
                bottomInset = bottomInset,
                ownerId = ownerId,
                uriHandler = uriHandler,
                c = appContainer,
                pendingClearAll = pendingClearAllState,
                selectedArticleId = selectedArticleIdState,
                pendingDeleteArticle = pendingDeleteArticleState,
                glassPage = this,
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
            PhoneBrowserDialogSurface(palette, deleteTarget, pendingClearAllState, pendingDeleteArticleState, scope, appContainer, ownerId, selectedArticleIdState, isMyPhone, label)
        }
    }
}

/*
 * Three composables make up a phone browser page: a top bar, a body that switches between the
 * history list and one article's detail, and the card for the delete and clear-all confirmation.
 * They share no state of their own. The caller passes in the same MutableState holders, and each
 * composable writes to them. Setting selectedArticleId to an article id or to null moves between
 * the list and the detail view. Setting pendingDeleteArticle or pendingClearAll only stages a
 * request, and those holders are then passed to the dialog content, which acts on them.
 */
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
                val onSearchSubmit = remember(ownerId, uriHandler, c, isMyPhone, taName) {
                    { q: String -> submitBrowserSearch(ownerId, c, uriHandler, isMyPhone, taName, q) }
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
                    hasAnyRecords = hasAnyBrowserRecords,
                    contentTop = contentTop,
                    bottomInset = bottomInset,
                    onSearchSubmit = onSearchSubmit,
                    onClearAll = onClearAll,
                    onOpenArticle = onSelect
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
                    )
                }
}

/*
 * Backs a browser-history screen: a searchable, scrolling list of saved articles with single-item
 * delete and clear-all confirmation. On confirm, onConfirmDelete reads the pending clear-all flag,
 * resets the pending dialog state, then launches the deletion on the given coroutine scope. The
 * search field lives in saveable state. confirmSearch trims it and submits only non-empty queries.
 */
/**
 * 处理确认删除：
 *
 * 1. 记下是否为清除全部以及待删除的 entity；
 * 2. 立刻清空 pendingDelete 系列状态，让对话框消失；
 * 3. 在 scope 上异步执行删除。
 */
private fun onConfirmDelete(
    deleteTarget: WorldArticleEntity?,
    scope: CoroutineScope,
    pendingClearAll: MutableState<Boolean>,
    pendingDeleteArticle: MutableState<WorldArticleEntity?>,
    c: AppContainer,
    ownerId: Long,
    isMyPhone: Boolean,
    taName: String,
    selectedArticleId: MutableState<Long?>,
) {
    // The flag must be read before it is reset to false below. Otherwise the launched deletion
    // would always see false and remove only the single target.
    val clearAll = pendingClearAllValue(pendingClearAll)
    // 先清状态（让对话框立刻消失）
    setPendingDeleteArticle(pendingDeleteArticle, null)
    setPendingClearAll(pendingClearAll, false)
    // Deletion runs after the state is cleared, so the dialog closes before the work finishes. The
    // coroutine uses the captured clearAll and deleteTarget values rather than the mutable states.
    scope.launch {
        deleteBrowserHistory(clearAll, c, ownerId, isMyPhone, taName, deleteTarget, selectedArticleId)
    }
}

@Composable
private fun RowScope.ConfirmButtonText(
    palette: GlassPalette,
    pendingClearAll: MutableState<Boolean>,
) {
    // The label reads the same pending clear-all flag as onConfirmDelete, so the button text
    // matches the action that runs.
    Text(
        text = if (pendingClearAllValue(pendingClearAll)) "确认清除" else "确认删除",
        color = palette.error,
        fontWeight = FontWeight.Medium
    )
}

/**
 * 浏览记录内容：带搜索框的历史文章列表，位于顶栏与底部留白之间。
 */
@Composable
private fun BrowserHistoryContent(
    taName: String,
    isMyPhone: Boolean,
    snapshot: BrowserSnapshot,
    hasAnyRecords: Boolean,
    contentTop: Dp,
    bottomInset: Dp,
    onSearchSubmit: (String) -> Unit,
    onClearAll: () -> Unit,
    onOpenArticle: (BrowserHistoryItem) -> Unit,
) {
    val palette = LocalGlassPalette.current
    val focusManager = LocalFocusManager.current
    // rememberSaveable keeps the typed query across recomposition and configuration changes. It
    // starts empty.
    val searchInput = rememberSaveable { mutableStateOf("") }

    // The first item sits 12dp below contentTop, and 24dp of space is left beyond bottomInset. The
    // fade region ends 10dp short of the inset.
    TabScrollColumn(
        modifier = Modifier
            .fillMaxSize()
            .fadeUnderTopBar(contentTop, bottomInset - 10.dp),
        contentPadding = PaddingValues(top = contentTop + 12.dp, bottom = bottomInset + 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        /** 条目区 */
        addBrowserHistoryItems(
            snapshot,
            palette,
            taName,
            isMyPhone,
            hasAnyRecords,
            onClearAll,
            searchInput,
            focusManager,
            onSearchSubmit,
            onOpenArticle,
        )
    }
}

private fun searchInputValue(searchInput: MutableState<String>) = searchInput.value

private fun setSearchInputValue(
    searchInput: MutableState<String>,
    s: String
) {
    searchInput.value = s
}

private fun confirmSearch(
    focusManager: FocusManager,
    onSearchSubmit: (String) -> Unit,
    searchInput: MutableState<String>
) {
    val q = searchInputValue(searchInput).trim()
    // Whitespace-only input such as "  " trims to empty and does nothing: focus stays and the
    // field keeps its text.
    if (q.isNotEmpty()) {
        focusManager.clearFocus()
        onSearchSubmit(q)
        // The field is emptied only after the trimmed copy q has been submitted.
        setSearchInputValue(searchInput, "")
    }
}

/*
 * Builds the browser history tab of a phone screen as a series of keyed lazy-list items. The
 * single extension function reads a BrowserSnapshot and emits items in a fixed order: the search
 * bar, then the recent-search chips if there are any, then the history header, then either the
 * empty notice or one row per history entry. The query text lives in a MutableState that the
 * caller owns. It is read and written only through readSearchInput and writeSearchInput, so each
 * edit triggers recomposition of the bar. The function never changes the snapshot itself. Every
 * action goes back to the caller through onSearchSubmit, onOpenArticle or onClearAll.
 */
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
                // searchFieldDecoration, which lays out the visible field content.
                BasicTextField(
                    value = searchInputValue(searchInput),
                    onValueChange = {
                        // 超过 160 个字符的输入不接受
                        if (it.length <= 160) {
                            // An edit that would exceed 160 characters is dropped whole, not cut
                            // down. For example, pasting 200 characters leaves the previous text
                            // unchanged, while an edit that results in exactly 160 characters is
                            // accepted.
                            setSearchInputValue(searchInput, it)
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
                    decorationBox = { inner -> searchFieldDecoration(palette, searchInput, inner) },
                )
                // The clear icon and the search button appear only when the text has a
                // non-whitespace character. For "   " both stay hidden. The IME search action
                // above still calls confirmSearch whatever the text is.
                if (searchInputValue(searchInput).isNotBlank()) {
                    // Tapping the icon writes an empty string to the shared state, which also
                    // hides this icon and the search button on the next recomposition. It does not
                    // touch focus.
                    Icon(
                        Icons.Rounded.Cancel,
                        contentDescription = "清空输入",
                        modifier = Modifier
                            .size(17.dp)
                            .clip(CircleShape)
                            .clickable { setSearchInputValue(searchInput, "") },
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
                                .clickable { submitBrowserSearch(onSearchSubmit, item) }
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

/*
 * Builds parts of a phone browser screen in Compose: a search-field decoration with a placeholder
 * hint, a helper that passes a saved search's query to a submit callback, and a scrollable detail
 * view of a saved article. The detail view splits the article text into paragraphs, caches them
 * per fingerprint and content, and passes them to the lazy-list BrowserArticleDetail inside a
 * TabScrollColumn placed between the top bar and the bottom inset.
 */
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
    TabScrollColumn(modifier = Modifier.fillMaxSize().fadeUnderTopBar(contentTop, bottomInset - 10.dp), contentPadding = PaddingValues(top = contentTop + 14.dp, bottom = bottomInset + 28.dp), verticalArrangement = Arrangement.spacedBy(16.dp), content = {
        BrowserArticleDetail(paragraphs, article, palette, item, onOpenUrl, onDelete)
    })
}

/*
 * Adds the read-only detail view of one saved article as entries in a lazy list that the caller
 * owns, so this code only contributes items and not the scrolling container. Paragraph text
 * arrives already split, the header metadata comes from the article entity, and the timestamp
 * comes from the history item rather than the article. Both actions only forward to caller
 * callbacks: open passes the article's url, and delete passes nothing, so the caller decides what
 * to remove and what to show next.
 */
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
            TextButton(onClick = { onOpenUrl(article.originUrl) }) {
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

/*
 * Holds the phone browser screen's state helpers and its search action. Small getters and setters
 * read and write Compose State holders for the selected article id, an article pending deletion
 * and a pending clear-all flag, and browserHistoryBack clears the selection before it falls back
 * to onBack. submitBrowserSearch cleans the raw input and opens the search URL at once. Then, on
 * the app scope, it inserts or updates an outside article keyed by that URL and, for another
 * owner's phone, records a public activity.
 */
internal fun selectedArticleIdValue(selectedArticleIdState: State<Long?>): Long? {
    return selectedArticleIdState.value
}

internal fun setSelectedArticleId(selectedArticleIdState: MutableState<Long?>, id: Long?) {
    selectedArticleIdState.value = id
}

private fun pendingDeleteArticleValue(pendingDeleteArticleState: State<WorldArticleEntity?>): WorldArticleEntity? {
    return pendingDeleteArticleState.value
}

private fun setPendingDeleteArticle(pendingDeleteArticleState: MutableState<WorldArticleEntity?>, entity: WorldArticleEntity?) {
    pendingDeleteArticleState.value = entity
}

private fun pendingClearAllValue(pendingClearAllState: State<Boolean>): Boolean {
    return pendingClearAllState.value
}

private fun setPendingClearAll(pendingClearAllState: MutableState<Boolean>, value: Boolean) {
    pendingClearAllState.value = value
}

private fun browserHistoryBack(
    selectedItem: BrowserHistoryItem?,
    onBack: () -> Unit,
    selectedArticleIdState: MutableState<Long?>
) {
    // With a history item selected, Back first returns to the list by clearing the id. Only when
    // nothing is selected does onBack run.
    if (selectedItem != null) {
        setSelectedArticleId(selectedArticleIdState, null)
    } else {
        onBack()
    }
}

internal fun submitBrowserSearch(
    ownerId: Long,
    c: AppContainer,
    uriHandler: UriHandler,
    isMyPhone: Boolean,
    taName: String,
    rawInput: String
) {
    // With ownerId 0, the method returns before opening or storing anything.
    if (ownerId == 0L) {
        return
    }
    // If cleaning the input throws or yields null, the search is dropped without error, so a bad
    // query never reaches the caller.
    val cleanQ = runCatching { WorldTopicSearch.query(rawInput) }.getOrNull() ?: return
    val searchUrl = WorldWebSearch.bing(cleanQ)
    // The URI opens before any database work, and a failure to open it is swallowed, so the record
    // is still written.
    runCatching { uriHandler.openUri(searchUrl) }

    // The database writes run on appScope rather than in the caller. Every failure inside is
    // swallowed by runCatching.
    c.appScope.launch {
        runCatching {
            val currentTimeMillis = System.currentTimeMillis()
            val content = WorldReading.normalize(
                "\u901a\u8fc7\u6d4f\u89c8\u5668\u641c\u7d22\u4e86\u300c" + cleanQ +
                    "\u300d\uff0c\u5e76\u5728\u9ed8\u8ba4\u6d4f\u89c8\u5668\u4e2d\u6253\u5f00\u4e86\u641c\u7d22\u7ed3\u679c\u9875\u9762\u3002"
            )
            val dao = c.db.world()
            val list = dao.articles(ownerId)
            // Reuse the outside article already stored for this search URL, if any.
            val entity = list.firstOrNull { it.space == "outside" && it.originUrl == searchUrl }
            if (entity == null) {
                val title = "\u7f51\u9875\u641c\u7d22\uff1a" + cleanQ
                // The timestamp is mixed into the fingerprint, so two searches for the same text
                // get different values.
                val fingerprint = WorldReading.fingerprint(cleanQ + "|" + currentTimeMillis)
                // Length and updatedAt are filled only on the user's own phone. For example, a
                // 40-character text gives 40 and the current time; otherwise they are 0 and null.
                val readOffset = if (isMyPhone) content.length else 0
                val readAt: Long? = if (isMyPhone) currentTimeMillis else null
                val added = WorldArticleEntity(
                    0L, ownerId, title, "\u624b\u673a\u6d4f\u89c8\u5668", content, fingerprint,
                    currentTimeMillis, readOffset, readAt, "outside", searchUrl, "", cleanQ
                )
                dao.add(added)
            } else {
                // The stored row keeps its id and its other fields. Only the time, length,
                // updatedAt and query are refreshed.
                val refreshed = entity.copy(
                    createdAt = currentTimeMillis,
                    readOffset = if (isMyPhone) content.length else 0,
                    readAt = if (isMyPhone) currentTimeMillis else null,
                    searchQuery = cleanQ
                )
                dao.update(refreshed)
            }
            // Searches on someone else's phone are recorded as public activity.
            if (!(isMyPhone || ownerId <= 0L)) {
                // Because ownerId 0 already returned above, the ownerId check here only filters
                // out negative ids.
                val userName = c.settings.current().userName.trim()
                // A user name that is blank after trimming falls back to a fixed label.
                val userLabel = if (userName.isEmpty()) "\u5bf9\u65b9" else userName
                c.worldActivity.recordPublic(
                    0L,
                    userLabel,
                    "phone_browser_search",
                    "\u5728" + taName + "\u7684\u624b\u673a\u6d4f\u89c8\u5668\u641c\u7d22\u4e86\u300c" +
                        cleanQ + "\u300d"
                )
            }
        }
    }
}

/*
 * Builds the body of a confirmation dialog that asks either to clear all browsing history and
 * recent searches or to delete one browsing record. The prompt text depends on the Boolean that
 * pendingClearAllValue reads from pendingClearAll. The cancel button passes null
 * and false to two helpers. The confirm button passes every captured value to one click helper.
 */
/**
 * The BoxScope receiver is needed so the button row can call Modifier.align inside the dialog box.
 */
@Composable
private fun BoxScope.PhoneBrowserDialogContent(
    palette: GlassPalette,
    deleteTarget: WorldArticleEntity?,
    pendingClearAll: MutableState<Boolean>,
    pendingDeleteArticle: MutableState<WorldArticleEntity?>,
    scope: CoroutineScope,
    c: AppContainer,
    ownerId: Long,
    selectedArticleId: MutableState<Long?>,
    isMyPhone: Boolean,
    taName: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (pendingClearAllValue(pendingClearAll)) "清除浏览记录与最近搜过？" else "删除这条浏览记录？",
            color = palette.content,
            fontSize = 19.sp, fontWeight = FontWeight.SemiBold
        )
        // If deleteTarget is null, the elvis operator falls back to an empty title, so the text
        // reads "· " and then the notice that deletion cannot be undone.
        Text(
            text = if (pendingClearAllValue(pendingClearAll))
                "将清空当前手机的「最近搜过」与「最近浏览」记录，无法恢复。日记和相册不受影响。"
            else "· " + (deleteTarget?.title ?: "") + "\n\n删除后无法恢复。日记和相册不受影响。",
            color = palette.contentSecondary,
            fontSize = 13.sp, lineHeight = 20.sp
        )
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The click lambda is remembered with both state holders as keys, so it is rebuilt
            // only when either holder object is replaced.
            TextButton(onClick = remember(pendingDeleteArticle, pendingClearAll) { { setPendingDeleteArticle(
                pendingDeleteArticle,
                null
            ); setPendingClearAll(pendingClearAll, false) } }) {
                Text(
                    "取消",
                    color = palette.content
                )
            }
            // Every captured value is a remember key, so the lambda never keeps a stale owner or
            // target. Note that selectedArticleId is passed last, not in key order.
            TextButton(onClick = remember(
                deleteTarget,
                scope,
                pendingClearAll,
                pendingDeleteArticle,
                c,
                ownerId,
                selectedArticleId,
                isMyPhone,
                taName
            ) { { onConfirmDelete(
                deleteTarget,
                scope,
                pendingClearAll,
                pendingDeleteArticle,
                c,
                ownerId,
                isMyPhone,
                taName,
                selectedArticleId
            ) } }) {
                // The button's content is built by a separate helper, which receives the palette,
                // the clear-all state and the button's RowScope receiver.
                ConfirmButtonText(palette, pendingClearAll)
            }
        }
    }
}

/**
 * Deletes one browsing record, or with [clearAll] every outside record of this phone (its searches
 * and its history), then leaves the detail view. A deletion on another owner's phone is recorded as
 * public activity, like the search.
 */
private suspend fun deleteBrowserHistory(
    clearAll: Boolean,
    c: AppContainer,
    ownerId: Long,
    isMyPhone: Boolean,
    taName: String,
    target: WorldArticleEntity?,
    selectedArticleId: MutableState<Long?>,
) {
    val dao = c.db.world()
    if (clearAll) {
        dao.deleteOutside(dao.articles(ownerId).filter { it.space == "outside" }.map { it.id }, ownerId)
    } else {
        if (target == null) return
        dao.deleteArticle(target.id, ownerId)
    }
    setSelectedArticleId(selectedArticleId, null)
    if (!isMyPhone && ownerId > 0L) {
        val userLabel = c.settings.current().userName.trim().ifEmpty { "对方" }
        c.worldActivity.recordPublic(
            0L,
            userLabel,
            "phone_browser_delete",
            if (clearAll) "清除了${taName}的手机浏览记录" else "删掉了${taName}手机浏览器里的一条浏览记录",
        )
    }
}

/** One row of the browsing history: the page's title, source and visit time, and its note preview. */
@Composable
private fun browserHistoryItemContent(
    history: List<BrowserHistoryItem>,
    palette: GlassPalette,
    onOpenArticle: (BrowserHistoryItem) -> Unit,
    index: Int,
) {
    val item = history[index]
    GlassSurface(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .clickable { onOpenArticle(item) },
        shape = GlassShape.Rounded(22.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                item.article.title,
                color = palette.content,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                item.article.source.ifBlank { "网页摘要" } + " · " + Dates.chatStamp(item.timeAt),
                color = palette.contentSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
            if (item.notePreview.isNotBlank()) {
                Text(
                    item.notePreview,
                    color = palette.contentSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
