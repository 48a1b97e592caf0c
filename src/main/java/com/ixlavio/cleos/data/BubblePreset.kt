package com.ixlavio.cleos.data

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
