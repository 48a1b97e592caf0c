/*
 * Supplies a suspending predicate on a Long that accepts every value.
 */
package com.ixlavio.cleos.ai

private val alwaysTrue: suspend (Long) -> Boolean = { true }
