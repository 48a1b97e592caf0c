package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** A bubble's own background picture (a file in the image store). */
@Serializable
data class BubbleBackground(val image: String? = null) {
    fun normalized(): BubbleBackground = copy(image = image?.takeIf { it.isNotBlank() })
}
