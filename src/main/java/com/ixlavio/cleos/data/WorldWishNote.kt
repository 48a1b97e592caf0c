/*
 * Serializable wish note; createdAt and readByUser fall back to 0 and false when missing from the
 * input.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class WorldWishNote(
    val id: Long,
    val text: String,
    val createdAt: Long = 0L,
    val readByUser: Boolean = false,
)
