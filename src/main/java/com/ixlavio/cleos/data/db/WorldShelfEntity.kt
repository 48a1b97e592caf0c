/*
 * Serializable link of an article to a companion by kind; series and issue default to empty.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class WorldShelfEntity(
    val articleId: Long,
    val companionId: Long,
    val kind: String,
    val series: String = "",
    val issue: String = "",
)
