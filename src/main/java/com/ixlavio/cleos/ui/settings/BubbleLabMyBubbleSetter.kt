/*
 * Adapts SettingsViewModel.setMyBubble to an (Int?) -> Unit callback, passing null through
 * unchanged.
 */
package com.ixlavio.cleos.ui.settings

internal class BubbleLabMyBubbleSetter(private val receiver: SettingsViewModel) :
    (Int?) -> Unit {
        override fun invoke(value: Int?) = receiver.setMyBubble(value)
    }
