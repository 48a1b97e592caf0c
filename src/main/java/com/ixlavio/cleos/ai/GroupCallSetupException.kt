/*
 * Internal exception type that carries only a message string.
 */
package com.ixlavio.cleos.ai

internal class GroupCallSetupException(message: String) : Exception(message)
