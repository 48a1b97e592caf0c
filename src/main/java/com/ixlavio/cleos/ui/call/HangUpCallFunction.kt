/*
 * Wraps a Calls receiver as a zero-argument function. invoke casts the bound receiver and calls
 * hangUp, failing if it is not Calls.
 */
package com.ixlavio.cleos.ui.call

import com.ixlavio.cleos.ai.Calls
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class HangUpCallFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, Calls::class.java, "hangUp", "hangUp()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as Calls).hangUp()
    }
}
