package com.ixlavio.cleos.ai

import kotlinx.serialization.json.JsonObject

/**
 * Tool definition; [parameters] is its JSON schema.
 */
data class ToolSpec(
    val name: String,
    val groups: Set<ToolGroup>,
    val action: String,
    val description: String,
    val parameters: JsonObject,
) {
    /** Short activity text built from [action]. */
    val activity: String
        get() = "在${action}"
}
