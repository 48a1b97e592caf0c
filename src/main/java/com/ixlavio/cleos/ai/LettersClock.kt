/*
 * Supplies current wall-clock epoch milliseconds as a callable function value.
 */
package com.ixlavio.cleos.ai

internal object LettersClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
