/*
 * Describes one session, where sourceKey prefixes its id, so id "a1" gives "deepseek:a1".
 */
package com.ixlavio.cleos.data

data class DeepSeekSession(val id: String, val title: String, val count: Int, val updatedAt: Long) { val sourceKey: String get() = "deepseek:$id" }
