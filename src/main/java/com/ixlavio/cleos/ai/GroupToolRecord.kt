/*
 * Serializable record of one group tool call: id, name, raw arguments, state, result and note.
 */
package com.ixlavio.cleos.ai

import kotlinx.serialization.Serializable

@Serializable
data class GroupToolRecord(
    val id: String,
    val name: String,
    val arguments: String,
    val state: String = "running", // running, returned, failed, rejected
    val result: String = "",
    val note: String = "",
)
