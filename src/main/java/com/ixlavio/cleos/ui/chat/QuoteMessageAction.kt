package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.ixlavio.cleos.data.db.MessageEntity

/** Sets a message's reply quote, then drops focus into the composer with the keyboard raised. */
private class QuoteMessageAction(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
    private val inputFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        // The quote is set before focus moves, so the composer shows it once it gains focus.
        vm.quote(m)
        inputFocus.requestFocus()
        // With a null controller, focus still moves but no keyboard is shown.
        keyboard?.show()
    }
}
