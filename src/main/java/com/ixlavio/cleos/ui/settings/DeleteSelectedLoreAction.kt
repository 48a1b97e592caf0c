/*
 * Deletes the chosen lore ids for one target and reports the outcome through shared Compose state.
 * Success shows the deleted count, drops those ids from the selection, closes the confirmation and
 * leaves selection mode. Any other exception shows a retry note and closes the confirmation, but
 * selection mode stays on.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DeleteSelectedLoreAction(
    private val c: AppContainer,
    private val target: Long,
    private val ids: Set<Long>,
    private val selected: MutableState<Set<Long>>,
    private val note: MutableState<String?>,
    private val confirmDelete: MutableState<Set<Long>?>,
    private val selecting: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val n = c.db.lore().deleteSelected(target, ids.toList())
            selected.value = selected.value - ids
            note.value = "已删除 $n 条设定。"
            confirmDelete.value = null
            selecting.value = false
        } catch (e: CancellationException) {
            // A cancelled delete is not a failure to report; re-throw so structured
            // concurrency still works.
            throw e
        } catch (e: Exception) {
            note.value = "删除失败，请重试。"
            confirmDelete.value = null
        } finally {
            // Cleared on every exit path, cancellation included, so the busy flag cannot stay set.
            deleting.value = false
        }
    }
}
