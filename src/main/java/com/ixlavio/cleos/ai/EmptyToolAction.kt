/*
 * Accepts a call id and peer name, does nothing, and returns Unit.
 */
package com.ixlavio.cleos.ai

suspend fun emptyToolAction(callId: Long, peerName: String) {}
