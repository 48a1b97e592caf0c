/*
 * Supplies wall-clock epoch milliseconds wherever a () -> Long is expected.
 */
package com.ixlavio.cleos.data

internal object MemoryStoreClock : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
