package com.ixlavio.cleos.ui.phone

private class SelectTaAction(receiver: Any) : Function1<Long, Unit> {
    @JvmField val receiver = receiver
    /**
     * Throws ClassCastException unless receiver is a PhoneNavigationModel; taId is passed unchanged.
     */
    override fun invoke(taId: Long) {
        (receiver as PhoneNavigationModel).selectTa(taId)
    }
}
