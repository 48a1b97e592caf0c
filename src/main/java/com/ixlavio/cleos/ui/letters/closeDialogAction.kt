/*
 * Builds a no-argument lambda that forwards all its captured arguments to close, so that call is
 * put off until the lambda is invoked.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.sync.Mutex

/**
 * The expression body returns the lambda, not close's result, and the MutableState holders are
 * captured by reference, so close reads their values at invocation time.
 */
private fun closeDialogAction(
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
