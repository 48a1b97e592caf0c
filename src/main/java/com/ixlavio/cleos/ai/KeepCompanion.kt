/*
 * Ignores the companion id and always reports false.
 */
package com.ixlavio.cleos.ai

private suspend fun keepCompanion(id: Long): Boolean = false
