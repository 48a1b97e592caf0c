/*
 * Step three exercise: a suspend lambda that returns without doing anything.
 */
package com.ixlavio.cleos.qa

private val exerciseStep3: suspend () -> Unit = {
}
