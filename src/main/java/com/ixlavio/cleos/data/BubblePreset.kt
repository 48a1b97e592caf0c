package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** A saved bubble look the user can pick again, export or share. */
@Serializable
data class BubblePreset(val id: String, val decoration: BubbleDecoration = BubbleDecoration()) {
    fun normalized(): BubblePreset = copy(id = id.trim().take(64), decoration = decoration.normalized())
}

/** Image files a decoration references (components, face and star), deduplicated. */
fun BubbleDecoration.imageFiles(): List<String> =
    (components.mapNotNull { it.image } + listOfNotNull(faceImage, starImage)).distinct()

/** The decoration with [transform] applied to every image reference (face, star and components). */
fun BubbleDecoration.mapImages(transform: (String) -> String): BubbleDecoration =
    copy(
        faceImage = faceImage?.let(transform),
        starImage = starImage?.let(transform),
        components = components.map { c -> c.copy(image = c.image?.let(transform)) },
    )
