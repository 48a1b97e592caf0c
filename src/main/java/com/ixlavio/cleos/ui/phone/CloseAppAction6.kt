package com.ixlavio.cleos.ui.phone

/**
 * A callable that closes the app through its receiver model when invoked.
 */
private class CloseAppAction6(private val receiver: PhoneNavigationModel) : () -> Unit {
    override fun invoke() = receiver.closeApp()
}
