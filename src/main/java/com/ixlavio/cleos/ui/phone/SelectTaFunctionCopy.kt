/*
 * Same forwarding as SelectTaFunction: passes the TA id to PhoneNavigationModel.selectTa.
 */
package com.ixlavio.cleos.ui.phone

private class SelectTaFunctionCopy(
    private val nav: PhoneNavigationModel
) : (Long) -> Unit {
    override fun invoke(taId: Long) = nav.selectTa(taId)
}
