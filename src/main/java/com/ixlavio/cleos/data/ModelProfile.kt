/*
 * Serializable model endpoint profile whose id defaults to a random UUID.
 */
package com.ixlavio.cleos.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ModelProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val baseUrl: String,
    val model: String,
    val forgotten: Boolean = false,
    val userSaved: Boolean? = null,
) {
    /**
     * Without an explicit flag, a name differing from the model marks it user-saved.
     */
    val isUserSaved: Boolean get() = userSaved ?: (name != model)
}
