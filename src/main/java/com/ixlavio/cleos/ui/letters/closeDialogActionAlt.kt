/*
 * Packs every argument that close needs into a no-argument lambda, so the close step can be handed
 * around as a value and run later.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.sync.Mutex

/**
 * Calling this function runs nothing itself; close executes only when the returned lambda is
 * invoked, and each invocation makes a fresh call with the same captured arguments.
 */
private fun closeDialogActionAlt(
    editable: Boolean,
    onDismiss: () -> Unit,
    container: AppContainer,
    busy: MutableState<Boolean>,
    finished: MutableState<Boolean>,
    row: MutableState<LetterEntity?>,
    lock: Mutex,
    companionId: Long,
    title: MutableState<String>,
    text: MutableState<String>,
    problem: MutableState<String?>,
) = {
    close(editable, onDismiss, container, busy, finished, row, lock, companionId, title, text, problem)
}
