/*
 * Bundles the phone editor's state holders and fixed values into a no-argument callback that hands
 * them all to saveAndClose when invoked.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.TaPhoneProfile

internal class SaveAndCloseAction(
    private val initial: TaPhoneProfile,
    private val c: AppContainer,
    private val busy: MutableState<Boolean>,
    private val wallpaper: MutableState<String>,
    private val signature: MutableState<String>,
    private val lockEnabled: MutableState<Boolean>,
    private val themeIndex: MutableIntState,
    private val pendingCreated: MutableState<List<String>>,
    private val taId: Long,
    private val taName: String,
    private val onDismiss: () -> Unit,
    private val accessControlEnabled: MutableState<Boolean>,
    private val problem: MutableState<String>,
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed rather than their values, so saveAndClose
     * reads what they hold at the moment of invocation, not at construction.
     */
    override fun invoke() = saveAndClose(
        initial,
        c,
        busy,
        wallpaper,
        signature,
        lockEnabled,
        themeIndex,
        pendingCreated,
        taId,
        taName,
        onDismiss,
        accessControlEnabled,
        problem,
    )
}
