/*
 * Carries a message id, its text, and a mine flag.
 */
package com.ixlavio.cleos.ui.chat

data class ListenChatPreview(val id: Long, val mine: Boolean, val text: String)
