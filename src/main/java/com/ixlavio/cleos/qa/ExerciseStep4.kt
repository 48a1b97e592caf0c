/*
 * Step four exercise: a suspend lambda that returns false and does nothing else.
 */
package com.ixlavio.cleos.qa

private val exerciseStep4: suspend () -> Boolean = {
    false
}
