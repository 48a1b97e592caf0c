/*
 * Marks the dialog's current letter as a favorite, shows a notice on success or the error in
 * problem, and always clears busy at the end.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity
import java.util.concurrent.CancellationException

internal suspend fun favoriteInstantLetter(
    c: AppContainer,
    row: MutableState<LetterEntity?>,
    notice: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        c.favorites.saveLetter(row.value!!.id)
        notice.value = "已收藏"
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as a failure.
        throw e
    } catch (e: Exception) {
        problem.value = e.message ?: "没有收藏这封信"
    } finally {
        busy.value = false
    }
}
