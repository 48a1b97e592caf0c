/*
 * Adapts PhoneNavigationModel.closeApp into a no-argument function value for callers.
 */
package com.ixlavio.cleos.ui.phone

private class CloseAppFunction(
    private val nav: PhoneNavigationModel
) : () -> Unit {
    override fun invoke() = nav.closeApp()
}
