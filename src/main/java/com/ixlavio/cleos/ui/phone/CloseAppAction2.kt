/*
 * Same closeApp callback; receiver is cast to PhoneNavigationModel only on each invoke.
 */
package com.ixlavio.cleos.ui.phone

private class CloseAppAction2(receiver: Any) : Function0<Unit> {
    @JvmField val receiver = receiver
    override fun invoke() {
        (receiver as PhoneNavigationModel).closeApp()
    }
}
