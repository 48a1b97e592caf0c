package com.ixlavio.cleos.ui.phone

private class SelectTaAction(receiver: Any) : Function1<Long, Unit> {
    @JvmField val receiver = receiver
    /**
     * Throws ClassCastException unless receiver is a PhoneNavigationModel; p0 is passed unchanged.
     */
    override fun invoke(p0: Long) {
        (receiver as PhoneNavigationModel).selectTa(p0)
    }
}
