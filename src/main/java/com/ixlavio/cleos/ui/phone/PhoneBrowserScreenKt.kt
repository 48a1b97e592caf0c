/*
 * Holds the phone browser screen's state helpers and its search action. Small getters and setters
 * read and write Compose State holders for the selected article id, an article pending deletion
 * and a pending clear-all flag, and browserHistoryBack clears the selection before it falls back
 * to onBack. submitBrowserSearch cleans the raw input and opens the search URL at once. Then, on
 * the app scope, it inserts or updates an outside article keyed by that URL and, for another
 * owner's phone, records a public activity.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.WorldReading
import com.ixlavio.cleos.data.WorldTopicSearch
import com.ixlavio.cleos.data.WorldWebSearch
import com.ixlavio.cleos.data.db.WorldArticleEntity
import kotlinx.coroutines.launch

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
            val s2 = WorldReading.normalize(
                "\u901a\u8fc7\u6d4f\u89c8\u5668\u641c\u7d22\u4e86\u300c" + cleanQ +
                    "\u300d\uff0c\u5e76\u5728\u9ed8\u8ba4\u6d4f\u89c8\u5668\u4e2d\u6253\u5f00\u4e86\u641c\u7d22\u7ed3\u679c\u9875\u9762\u3002"
            )
            val dao = c.db.world()
            val list = dao.articles(ownerId)
            // Reuse the outside article already stored for this search URL, if any.
            val entity = list.firstOrNull { it.space == "outside" && it.originUrl == searchUrl }
            if (entity == null) {
                val addDao = c.db.world()
                val s4 = "\u7f51\u9875\u641c\u7d22\uff1a" + cleanQ
                // The timestamp is mixed into the fingerprint, so two searches for the same text
                // get different values.
                val s5 = WorldReading.fingerprint(cleanQ + "|" + currentTimeMillis)
                // Length and updatedAt are filled only on the user's own phone. For example, a
                // 40-character text gives 40 and the current time; otherwise they are 0 and null.
                val i = if (isMyPhone) s2.length else 0
                val l2: Long? = if (isMyPhone) currentTimeMillis else null
                val entity2 = WorldArticleEntity(
                    0L, ownerId, s4, "\u624b\u673a\u6d4f\u89c8\u5668", s2, s5,
                    currentTimeMillis, i, l2, "outside", searchUrl, null, cleanQ
                )
                addDao.add(entity2)
            } else {
                val updateDao = c.db.world()
                // The stored row keeps its id and its other fields. Only the time, length,
                // updatedAt and query are refreshed.
                val entity2 = entity.copy(
                    currentTimeMillis = currentTimeMillis,
                    length = if (isMyPhone) s2.length else 0,
                    updatedAt = if (isMyPhone) currentTimeMillis else null,
                    query = cleanQ
                )
                updateDao.update(entity2)
            }
            // Searches on someone else's phone are recorded as public activity.
            if (!(isMyPhone || ownerId <= 0L)) {
                // Because ownerId 0 already returned above, the ownerId check here only filters
                // out negative ids.
                val settings = c.settings
                val appSettings = settings.current()
                val sequence = appSettings.userName.trim().toString()
                // A user name that is blank after trimming falls back to a fixed label.
                val userLabel = if (sequence.isEmpty()) "\u5bf9\u65b9" else sequence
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
