/*
 * Applies one speech result to a group reply slot: it saves the result in a database transaction,
 * then stores the words and publishes merged streaming text for that slot.
 */
package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal class RespondSpeechHandler(
    private val repository: GroupChatRepository,
    private val speechWords: Ref.ObjectRef<String>,
    private val target: Long,
    private val ta: CompanionEntity,
    private val s: AppSettings,
    private val slot: GroupMessageEntity,
    private val turn: GroupTurnEntity,
    private val partial: Ref.ObjectRef<String>,
) {
    suspend operator fun invoke(text: String, clip: GroupSpeechClip?) {
        // The writes commit together, and if the transaction throws, the two updates below are
        // skipped.
        repository.db.withTransaction {
            respondTransaction(repository, target, ta, s, slot, turn, text, partial, clip)
        }
        speechWords.element = text
        // Adds or replaces the slot.id entry with the text merged with the partial text.
        repository._streaming.update { it + (slot.id to GroupSpeechRules.merged(text, partial.element)) }
    }
}
