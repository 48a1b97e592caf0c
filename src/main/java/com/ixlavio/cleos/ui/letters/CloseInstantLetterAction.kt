/*
 * Adapts close to the () -> Unit type by keeping the dialog's flags, state holders, lock and ids
 * as fields. Because it holds the MutableState objects rather than their values, each call hands
 * close whatever they contain at that moment.
 */
package com.ixlavio.cleos.ui.letters

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.LetterEntity
import kotlinx.coroutines.sync.Mutex

/**
 * Wraps close with the dialog's captured state, so the whole close step can be
 * passed as a single () -> Unit callback.
 */
internal class CloseInstantLetterAction(
    private val editable: Boolean,
    private val onDismiss: () -> Unit,
    private val c: AppContainer,
    private val busy: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val row: MutableState<LetterEntity?>,
    private val lock: Mutex,
    private val companionId: Long,
    private val title: MutableState<String>,
    private val text: MutableState<String>,
    private val problem: MutableState<String?>,
) : () -> Unit {
    /**
     * Every call forwards the same holders and the same Mutex, so repeated calls share one lock.
     */
    override fun invoke() {
        close(
            editable,
            onDismiss,
            c,
            busy,
            finished,
            row,
            lock,
            companionId,
            title,
            text,
            problem,
        )
    }
}
