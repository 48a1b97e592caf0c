/*
 * Step seven exercise: a suspend lambda that returns false and does nothing else.
 */
package com.ixlavio.cleos.qa

private val exerciseStep7: suspend () -> Boolean = {
    false
}
