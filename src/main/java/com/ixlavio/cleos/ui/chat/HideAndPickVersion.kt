package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.ixlavio.cleos.data.db.ChatVersionEntity

/** Dismisses the keyboard, then opens the version picker for `option`'s root message. */
private class HideAndPickVersion(
    private val keyboard: SoftwareKeyboardController?,
    private val option: ChatVersionEntity,
    private val versionPicker: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // With a null keyboard controller nothing is hidden, but the picker still opens on
        // option's rootId.
        keyboard?.hide()
        versionPicker.value = option.rootId
    }
}
