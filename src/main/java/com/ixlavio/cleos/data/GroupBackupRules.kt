/*
 * Checks a restored set of group chat rows (groups, members, turns, messages and memories) for
 * consistency, and rewrites rows that were caught mid-reply. validate works through groups, then
 * messages, then file uniqueness across rows, then turns, then memories. The first broken rule
 * throws IllegalArgumentException through require, so the caller gets one pass or fail result for
 * the whole set. Mention lists and turn targets are stored as JSON arrays of Long and are parsed
 * where they are checked. The two restored overloads do not depend on validate and only change
 * statuses.
 */
package com.ixlavio.cleos.data

import com.ixlavio.cleos.ai.GroupMemoryRules
import com.ixlavio.cleos.ai.GroupPhotoRules
import com.ixlavio.cleos.ai.GroupSpeechRules
import com.ixlavio.cleos.ai.GroupToolRules
import com.ixlavio.cleos.ai.GroupUploadRules
import com.ixlavio.cleos.ai.GroupVoiceRules
import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity

import kotlinx.serialization.json.Json

object GroupBackupRules {
    /**
     * Returns normally only when every check passes; with the default empty memories list, the
     * memory checks pass trivially.
     */
    fun validate(
        groups: List<ChatGroupEntity>,
        members: List<GroupMemberEntity>,
        turns: List<GroupTurnEntity>,
        messages: List<GroupMessageEntity>,
        memories: List<GroupMemoryEntity> = emptyList()
    ) {
        // Every failed check rejects the whole backup with the same message.
        fun valid(ok: Boolean) {
            require(ok) { "备份中的群聊记录不完整，未恢复" }
        }

        fun ids(raw: String): List<Long> {
            // Malformed JSON, or JSON that is not a list of numbers, becomes null and fails the
            // backup instead of escaping as a serialization error.
            val parsed = runCatching { Json.decodeFromString<List<Long>>(raw) }.getOrNull()
            valid(parsed != null)
            return requireNotNull(parsed)
        }

        // A null name is allowed. Otherwise the name must be one path segment with an extension:
        // a_1.png passes, while .png (leading dot) and dir/a.png (slash) fail.
        fun file(name: String?): Boolean =
            name == null || Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*\\.[A-Za-z0-9]+").matches(name)

        // Comparing set and map sizes with list sizes catches duplicate ids, because associateBy
        // keeps only the last row for each id.
        val groupIds = groups.map { it.id }.toSet()
        val turnsById = turns.associateBy { it.id }
        val messagesById = messages.associateBy { it.id }
        valid(groupIds.size == groups.size && groupIds.all { it > 0L })
        valid(turnsById.size == turns.size && turnsById.keys.all { it > 0L })
        valid(messagesById.size == messages.size && messagesById.keys.all { it > 0L })
        valid(members.all { it.groupId in groupIds && it.companionId > 0L && file(it.avatar) })
        valid(members.map { it.groupId to it.companionId }.distinct().size == members.size)
        val membersByGroup = members.groupBy { it.groupId }
        for (group in groups) {
            val roster = membersByGroup[group.id].orEmpty()
            // Two to four active members are required, and the positions, inactive members
            // included, must be exactly 0 up to the roster size minus 1 in any order; 2,0,1
            // passes, but 0,2 fails.
            valid(roster.count { it.active } in 2..4 && roster.map { it.position }.sorted() == roster.indices.toList())
            valid(
                group.title.isNotBlank() && group.title.length <= 40 &&
                    group.draft.length <= 8000 && group.nextSpeaker >= 0
            )
            valid(GroupUploadRules.valid(group.draftImages, group.id))
            valid(GroupVoiceRules.validDraft(group.draftAudio, group.id))
            // A voice draft rules out both draft images and draft text.
            valid(group.draftAudio == null || (group.draftImages == null && group.draft.isBlank()))
            val mentions = ids(group.mentions)
            // Draft mentions must be unique and name active members of this group, while message
            // mentions below may also name inactive members.
            valid(mentions.distinct().size == mentions.size && mentions.all { id -> roster.any { it.companionId == id && it.active } })
        }
        for (message in messages) {
            valid(message.groupId in groupIds && message.role in setOf("user", "assistant") && file(message.speakerAvatar))
            valid(message.content.length <= 16000)
            // User images are checked with the upload rules for this group; assistant images are
            // checked with the photo rules.
            valid(when (message.role) {
                "user" -> GroupUploadRules.valid(message.images, message.groupId)
                else -> GroupPhotoRules.valid(message.images)
            })
            // A user voice message must also have non-blank text and no images; assistant rows are
            // judged as a whole by the speech rules.
            valid(when (message.role) {
                "user" -> GroupVoiceRules.validAudio(message.audio, message.groupId) &&
                    (message.audio == null || message.content.isNotBlank() && message.images == null)
                else -> GroupSpeechRules.validRow(message)
            })
            valid(GroupToolRules.validate(message.toolTrace))
            // A user row's trace must pass validation and must also decode to no records and no
            // notice.
            if (message.role == "user") {
                val trace = GroupToolRules.decode(message.toolTrace)
                valid(trace.records.isEmpty() && trace.notice.isEmpty())
            }
            val mentions = ids(message.mentions)
            valid(
                mentions.distinct().size == mentions.size &&
                    mentions.all { id -> membersByGroup[message.groupId].orEmpty().any { it.companionId == id } }
            )
            // User rows have no turn or speaker, are always sent, hold text or images, and allow
            // 8000 characters instead of 16000; continue skips the assistant checks.
            if (message.role == "user") {
                valid(
                    message.turnId == null &&
                        message.speakerId == null &&
                        message.status == "sent" &&
                        (message.content.isNotBlank() || message.images != null) &&
                        message.content.length <= 8000
                )
                continue
            }
            // A null turnId finds no turn and fails. The reply must also come after its turn's
            // user message by id, and its speaker must be one of the turn's targets.
            val turn = turnsById[message.turnId]
            valid(
                turn != null && turn.groupId == message.groupId && message.id > turn.userMessageId &&
                    ids(turn.targets).contains(message.speakerId)
            )
            valid(membersByGroup[message.groupId].orEmpty().any { it.companionId == message.speakerId })
            valid(message.status in setOf("pending", "running", "sent", "failed", "cancelled", "interrupted"))
            // Only a sent reply needs text or images; a failed or pending reply may be empty.
            valid(message.status != "sent" || message.content.isNotBlank() || !message.images.isNullOrBlank())
        }
        // Image file names must be unique across all drafts and user messages together, so no two
        // rows point at one stored file; assistant images are left out of this check.
        val draftFiles = groups.flatMap { MessageImages.decode(it.draftImages).map(MessageImage::file) }
        val imageFiles = draftFiles + messages.filter { it.role == "user" }
            .flatMap { MessageImages.decode(it.images).map(MessageImage::file) }
        valid(imageFiles.distinct().size == imageFiles.size)
        val voiceFiles = groups.mapNotNull { GroupVoiceRules.draft(it.draftAudio, it.id)?.file } +
            messages.mapNotNull { GroupVoiceRules.messageAudio(it)?.file }
        valid(voiceFiles.distinct().size == voiceFiles.size)
        // Each speaker answers at most once per turn; the same speaker may still answer in
        // different turns.
        valid(
            messages.filter { it.role == "assistant" }
                .map { it.turnId to it.speakerId }
                .distinct()
                .size == messages.count { it.role == "assistant" }
        )
        for (turn in turns) {
            val anchor = messagesById[turn.userMessageId]
            val targets = ids(turn.targets)
            valid(turn.groupId in groupIds && anchor != null && anchor.role == "user" && anchor.groupId == turn.groupId)
            valid(
                targets.size in 1..4 && targets.distinct().size == targets.size &&
                    targets.all { id -> membersByGroup[turn.groupId].orEmpty().any { it.companionId == id } }
            )
            // The turn's assistant rows, ordered by id, must name exactly the targets in their
            // stored order. For example, targets [7,3] need the earlier row spoken by 7 and the
            // later one by 3.
            val rows = messages.filter { it.turnId == turn.id }.sortedBy { it.id }
            valid(rows.mapNotNull { it.speakerId } == targets)
            valid(turn.status in setOf("running", "completed", "failed", "cancelled", "interrupted"))
        }
        valid(
            memories.map { it.id }.distinct().size == memories.size &&
                memories.all { it.id > 0L && it.groupId in groupIds }
        )
        valid(memories.groupBy { it.groupId }.values.all { it.size <= 100 })
        // Each source message feeds at most one memory per group; duplicate (group, message) pairs
        // shrink the distinct count below the number of sourced notes.
        val memorySources = memories.mapNotNull { note -> note.sourceMessageId?.let { note.groupId to it } }
        valid(memorySources.distinct().size == memories.count { it.sourceMessageId != null })
        for (note in memories) {
            valid(
                note.title.isNotBlank() && note.title.length <= 60 &&
                    note.content.isNotBlank() && note.content.length <= 2000 &&
                    note.createdAt >= 0L && note.updatedAt >= 0L
            )
            // A manual note must not have a source message.
            valid(
                note.sourceKind in setOf("manual", "message") &&
                    (note.sourceKind != "manual" || note.sourceMessageId == null)
            )
            note.sourceMessageId?.let { sourceId ->
                val source = messagesById[sourceId]
                valid(source != null && source.groupId == note.groupId && GroupMemoryRules.canRemember(source))
            }
        }
    }

    // Replies that were still in progress when the backup was made cannot resume.
    fun restored(row: GroupMessageEntity): GroupMessageEntity =
        if (row.status in setOf("pending", "running")) row.copy(
            status = "interrupted",
            error = "备份中的回复尚未完成，可以重试"
        ) else row

    /**
     * A running turn becomes interrupted; unlike message rows, no error text is set.
     */
    fun restored(row: GroupTurnEntity): GroupTurnEntity =
        if (row.status == "running") row.copy(status = "interrupted") else row
}
