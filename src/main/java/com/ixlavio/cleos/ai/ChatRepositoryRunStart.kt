/*
 * Invokes the given suspending block once, in the caller's coroutine, with no added handling.
 */
package com.ixlavio.cleos.ai

private suspend fun runStart(block: suspend () -> Unit) {
    block()
}
