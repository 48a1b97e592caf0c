/*
 * Wraps a PhoneNavigationModel's closeApp call as a no-argument function object.
 */
package com.ixlavio.cleos.ui.phone

private class CloseAppAction5(private val receiver: PhoneNavigationModel) : () -> Unit {
    override fun invoke() = receiver.closeApp()
}
