/*
 * Stores synthesized voice audio through the repository, keyed by a prefix built from the slot's
 * group id and the target companion.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudio
import com.ixlavio.cleos.data.db.GroupMessageEntity

internal class StoreVoiceStep(
    private val repository: GroupChatRepository,
    private val slot: GroupMessageEntity,
    private val target: Long,
) : suspend (String, ByteArray, String) -> MessageAudio {
    override suspend fun invoke(text: String, bytes: ByteArray, mime: String) =
        repository.storeVoice(text, bytes, mime, GroupSpeechRules.prefix(slot.groupId, target))
}
