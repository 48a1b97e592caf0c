package com.ixlavio.cleos.ai

/**
 * A located place: coordinates, accuracy, age of the fix and optional address parts.
 */
data class Place(
    val lat: Double,
    val lon: Double,
    val accuracy: Float?,
    val ageMs: Long,
    val address: String?,
    val area: String?,
    /** 区县级行政区；未取到时为空。 */
    val district: String? = null,
)
