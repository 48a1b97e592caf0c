package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer

/** Routes a cancel to [cancelAndClean], passing the wallpapers this session
 *  imported and still holds as pending. */
internal class CancelAndCleanAction(
    private val c: AppContainer,
    private val onDismiss: () -> Unit,
    private val pendingCreated: MutableState<List<String>>
) : () -> Unit {
    /**
     * Forwards the state holders, not their values, so each cancel sees the pending list as it
     * stands then.
     */
    override fun invoke() = cancelAndClean(c, onDismiss, pendingCreated)
}
