/*
 * Step six exercise: a suspend lambda that returns without doing anything.
 */
package com.ixlavio.cleos.qa

private val exerciseStep6: suspend () -> Unit = {
}
