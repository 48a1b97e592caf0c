/*
 * Replaces the loaded letter's envelope through the letters store, publishes the returned row, and
 * reports ordinary failures as a message.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.EnvelopeSnapshot
import com.ixlavio.cleos.data.db.LetterEntity
import java.util.concurrent.CancellationException

internal suspend fun swapEnvelope(
    container: AppContainer,
    companionId: Long,
    picked: EnvelopeSnapshot,
    row: MutableState<LetterEntity?>,
        problem: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val updated = container.instantLetters.chooseEnvelope(row.value!!.id, companionId, picked.id)
        row.value = updated
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
            problem.value = e.message ?: "没有更换信封"
    } finally {
            // Runs on every exit, cancellation included, so the busy flag is always cleared.
            busy.value = false
    }
}
