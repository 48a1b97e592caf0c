/*
 * Pairs an archived chat message with the root id of its version.
 */
package com.ixlavio.cleos.data.db

import kotlinx.serialization.Serializable

@Serializable
data class ChatVersionMessageEntity(val message: MessageEntity, val versionRoot: Long)
