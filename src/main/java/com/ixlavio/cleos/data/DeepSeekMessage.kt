/*
 * Holds one message with its role, text, timestamp and attachment list.
 */
package com.ixlavio.cleos.data

data class DeepSeekMessage(val role: String, val text: String, val at: Long, val attachments: List<DeepSeekAttachment>)
