/*
 * A suspending companion step taking a companion, id and messages that does nothing.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.MessageEntity

private val companionStep: suspend (CompanionEntity, Long, List<MessageEntity>) -> Unit =
    { _, _, _ -> }
