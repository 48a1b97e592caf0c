/*
 * Backs a browser-history screen: a searchable, scrolling list of saved articles with single-item
 * delete and clear-all confirmation. On confirm, onConfirmDelete reads the pending clear-all flag,
 * resets the pending dialog state, then launches the deletion on the given coroutine scope. The
 * search field lives in saveable state. confirmSearch trims it and submits only non-empty queries.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.TabScrollColumn
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 处理确认删除：
 *
 * 1. 记下是否为清除全部以及待删除的 entity；
 * 2. 立刻清空 pendingDelete 系列状态，让对话框消失；
 * 3. 在 scope 上异步执行删除。
 */
private fun onConfirmDelete(
    deleteTarget: WorldArticleEntity,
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
    val clearAll = isPendingClearAll(pendingClearAll)
    val target = deleteTarget
    // 先清状态（让对话框立刻消失）
    setPendingDeleteArticle(pendingDeleteArticle, null)
    setPendingClearAll(pendingClearAll, false)
    // Deletion runs after the state is cleared, so the dialog closes before the work finishes. The
    // coroutine uses the captured clearAll and target values rather than the mutable states.
    scope.launch {
        deleteBrowserHistory(clearAll, c, ownerId, isMyPhone, taName, target, selectedArticleId)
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
        text = if (isPendingClearAll(pendingClearAll)) "确认清除" else "确认删除",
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
        browserHistoryContentList(
            snapshot,
            palette,
            searchInput,
            focusManager,
            onSearchSubmit,
            onClearAll,
            hasAnyRecords,
            taName,
            isMyPhone,
            onOpenArticle,
            this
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
