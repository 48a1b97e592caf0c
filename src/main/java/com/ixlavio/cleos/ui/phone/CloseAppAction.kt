/*
 * Adapts a receiver into a no-argument callback invoking PhoneNavigationModel.closeApp; non-model
 * receivers throw ClassCastException.
 */
package com.ixlavio.cleos.ui.phone

private class CloseAppAction(receiver: Any) : Function0<Unit> {
    @JvmField val receiver = receiver
    override fun invoke() {
        (receiver as PhoneNavigationModel).closeApp()
    }
}
