/*
 * Serializable record of an image file, its width and height, and optional source and credit.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageImage(
    val file: String,
    val width: Int,
    val height: Int,
    val source: String? = null,
    val credit: PhotoCredit? = null,
)
