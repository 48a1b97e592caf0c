/*
 * Holds the records that one group-message deletion affects, and derives the set of media file
 * names referenced by the messages being removed.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.MessageAudios
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity

// Local records touched by a group-message deletion, together with the files they reference.
@ConsistentCopyVisibility
data class GroupMessageDeletion internal constructor(
    val groupId: Long,
    val groupCreatedAt: Long,
    val epoch: Long,
    val selected: GroupMessageEntity,
    val anchor: GroupMessageEntity,
    val turns: List<GroupTurnEntity>,
    val replies: List<GroupMessageEntity>,
    val wholeRound: Boolean,
    val removed: List<GroupMessageEntity>,
    val removeTurns: List<Long>,
    val updateTurns: List<GroupTurnEntity>,
    val notes: List<GroupMemoryEntity>,
) {
    /**
     * Collects each removed message's image files plus its optional audio file, keeps only bare
     * names that have an extension and do not start with a dot, and collapses duplicates; for
     * example "a.png" is kept, while "../a.png" and ".a.png" are dropped.
     */
    val files: Set<String>
        get() = removed.flatMap { m ->
            MessageImages.decode(m.images).map { it.file } +
                listOfNotNull(MessageAudios.decode(m.audio)?.file)
        }.filter { it.matches(Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.[A-Za-z0-9]+")) }.toSet()
}
