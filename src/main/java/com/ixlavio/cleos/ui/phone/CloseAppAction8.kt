package com.ixlavio.cleos.ui.phone

/**
 * Adapts receiver.closeApp into a () -> Unit value that can be passed along.
 */
private class CloseAppAction8(private val receiver: PhoneNavigationModel) : () -> Unit {
    override fun invoke() = receiver.closeApp()
}
