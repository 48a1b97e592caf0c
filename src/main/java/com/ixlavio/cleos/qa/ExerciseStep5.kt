/*
 * Step five exercise: a suspend lambda that returns true and does nothing else.
 */
package com.ixlavio.cleos.qa

private val exerciseStep5: suspend () -> Boolean = {
    true
}
