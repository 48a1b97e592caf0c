package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** A picture placed on a chat bubble (a file in the image store). */
@Serializable
data class BubbleComponent(val image: String? = null)

/** How chat bubbles are dressed: placed pictures, and the face and star pictures. */
@Serializable
data class BubbleDecoration(
    val components: List<BubbleComponent> = emptyList(),
    val faceImage: String? = null,
    val starImage: String? = null,
) {
    /** Blank picture names dropped, at most 16 components. */
    fun normalized(): BubbleDecoration = copy(
        components = components.filter { !it.image.isNullOrBlank() }.take(16),
        faceImage = faceImage?.takeIf { it.isNotBlank() },
        starImage = starImage?.takeIf { it.isNotBlank() },
    )
}
