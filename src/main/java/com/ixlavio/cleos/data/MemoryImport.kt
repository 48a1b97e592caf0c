/*
 * Counts reported by a memory import; moved defaults to zero.
 */
package com.ixlavio.cleos.data

data class MemoryImport(val added: Int, val details: Int, val moved: Int = 0)
