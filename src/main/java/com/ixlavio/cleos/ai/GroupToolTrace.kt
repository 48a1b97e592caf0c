/*
 * Serializable bundle of group tool records and a notice, both empty by default.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
data class GroupToolTrace(
    val records: List<GroupToolRecord> = emptyList(),
    val notice: String = "",
)
