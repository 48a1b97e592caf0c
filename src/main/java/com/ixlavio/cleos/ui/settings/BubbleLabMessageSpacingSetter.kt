/*
 * Adapts SettingsViewModel.setMessageSpacing to an (Int) -> Unit callback.
 */
package com.ixlavio.cleos.ui.settings

internal class BubbleLabMessageSpacingSetter(private val receiver: SettingsViewModel) :
    (Int) -> Unit {
        override fun invoke(value: Int) = receiver.setMessageSpacing(value)
    }
