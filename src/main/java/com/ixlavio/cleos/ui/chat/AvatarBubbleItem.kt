/*
 * Data class, so two items are equal only when id, text and createdAtElapsed all match.
 */
package com.ixlavio.cleos.ui.chat

internal data class AvatarBubbleItem(val id: Long, val text: String, val createdAtElapsed: Long)
