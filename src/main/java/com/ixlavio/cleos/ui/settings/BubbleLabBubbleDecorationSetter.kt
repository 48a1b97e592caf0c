/*
 * Function object that forwards a chosen BubbleDecoration to
 * SettingsViewModel.setBubbleDecoration, usable as a (BubbleDecoration) -> Unit.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.BubbleDecoration

internal class BubbleLabBubbleDecorationSetter(private val receiver: SettingsViewModel) :
    (BubbleDecoration) -> Unit {
        override fun invoke(value: BubbleDecoration) = receiver.setBubbleDecoration(value)
    }
