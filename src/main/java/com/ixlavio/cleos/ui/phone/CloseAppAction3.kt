/*
 * No-argument callback forwarding to closeApp; casting fails unless receiver is a
 * PhoneNavigationModel.
 */
package com.ixlavio.cleos.ui.phone

private class CloseAppAction3(receiver: Any) : Function0<Unit> {
    @JvmField val receiver = receiver
    override fun invoke() {
        (receiver as PhoneNavigationModel).closeApp()
    }
}
