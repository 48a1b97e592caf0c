/*
 * Plain data row pairing a createdAt timestamp with a usage string.
 */
package com.ixlavio.cleos.data.db

data class MessageUsageRow(val createdAt: Long, val usage: String)
