/*
 * Step two exercise: a suspend lambda that returns true and does nothing else.
 */
package com.ixlavio.cleos.qa

private val exerciseStep2: suspend () -> Boolean = {
    true
}
