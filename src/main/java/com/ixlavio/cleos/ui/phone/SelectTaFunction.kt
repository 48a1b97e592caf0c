/*
 * Wraps PhoneNavigationModel.selectTa as a function value taking the TA id.
 */
package com.ixlavio.cleos.ui.phone

private class SelectTaFunction(
    private val nav: PhoneNavigationModel
) : (Long) -> Unit {
    override fun invoke(taId: Long) = nav.selectTa(taId)
}
