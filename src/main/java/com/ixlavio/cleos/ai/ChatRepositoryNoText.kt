/*
 * A suspending text supplier that yields null on every call.
 */
package com.ixlavio.cleos.ai

private val noText: suspend () -> String? = { null }
