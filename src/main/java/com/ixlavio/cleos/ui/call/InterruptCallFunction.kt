/*
 * Wraps a Calls receiver as a zero-argument function. invoke casts the bound receiver and calls
 * interrupt, failing if it is not Calls.
 */
package com.ixlavio.cleos.ui.call

import com.ixlavio.cleos.ai.Calls
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class InterruptCallFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, Calls::class.java, "interrupt", "interrupt()V", 0), Function0<Any?> {
    override fun invoke(): Any? {
        return (receiver as Calls).interrupt()
    }
}
