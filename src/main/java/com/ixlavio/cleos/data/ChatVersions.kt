/*
 * Keeps alternative versions of a chat reply, with every multi-step change run inside one Room
 * transaction. prepare locates the span of a displayed reply, and commit then archives the live
 * rows from its root, inserts the replacement rows and records them as a new version. Each version
 * is keyed by its root row id and shares the groupId of the first "original" version. switch moves
 * the live tail into the archive and restores another version of the same group. removeForDeleted
 * and validateBackup keep this data consistent across deletes and restores.
 */
package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.ChatVersionEntity
import com.ixlavio.cleos.data.db.ChatVersionMessageEntity
import com.ixlavio.cleos.data.db.MessageEntity

/** Transactional store for the alternative versions of chat replies. */
class ChatVersions(private val db: AppDatabase) {
    private val messages get() = db.messages()
    private val versions get() = db.chatVersions()

    /**
     * Returns null when the display row is not in the favorite history or its start cannot be
     * found. A row that already displays a version reuses that version's root; any other row walks
     * back with replyStart.
     */
    suspend fun prepare(conversation: Long, display: MessageEntity): ChatRevision? = db.withTransaction {
        val history = messages.forFavorite(conversation)
        val index = history.indexOf(display)
        if (index < 0) return@withTransaction null
        val existing = versions.forConversation(conversation).firstOrNull { it.displayId == display.id }
        val start = if (existing != null) history.indexOfFirst { it.id == existing.rootId } else replyStart(history, index)
        if (start < 0) return@withTransaction null
        ChatRevision(history.take(start), history.drop(start), display)
    }

    suspend fun commit(plan: ChatRevision, replacement: List<MessageEntity>, kind: String, now: Long): Boolean = db.withTransaction {
        val root = plan.root
        val current = messages.tail(root.conversationId, root.createdAt, root.id)
        // The tail changed since the revision was prepared.
        if (current != plan.tail) return@withTransaction false
        // The first commit on a root stores the existing reply as version "original", whose
        // groupId is its own root id. Later commits reuse it, so every version in a group carries
        // the same groupId.
        val original = versions.version(root.id) ?: ChatVersionEntity(
            root.id,
            root.conversationId,
            root.id,
            plan.display.id,
            "original",
            preview(plan.display),
            root.createdAt,
        ).also { versions.addVersion(it) }
        // The live rows are archived under root.id before the tail is deleted.
        hide(current, root)
        val insertedIds = ArrayList<Long>(replacement.size)
        for (row in replacement) {
            // For edits, a later row that quotes the old root is re-pointed at the first inserted
            // row, which is the new root. The first row is never rewritten because insertedIds is
            // still empty.
            val editedQuote = MessageQuotes.decode(row.quote)
                ?.takeIf { kind == "edit" && insertedIds.isNotEmpty() && it.id == root.id }
                ?.copy(id = insertedIds.first())
            insertedIds += messages.insert(if (editedQuote == null) row else row.copy(quote = MessageQuotes.encode(editedQuote)))
        }
        // For example, three replacement rows give display index 0 for "edit" and 2 for any other
        // kind.
        val displayIndex = if (kind == "edit") 0 else replacement.lastIndex
        versions.addVersion(ChatVersionEntity(
            insertedIds.first(), root.conversationId,
            original.groupId,
            insertedIds[displayIndex], kind, preview(replacement[displayIndex]),
            now,
        ))
        changed(root.conversationId, now)
        true
    }

    /**
     * Returns the display id of the restored version. It returns null when from equals to, when
     * either version is missing or sits in another conversation or group, or when the archived
     * rows do not start at the target root or lack its display row.
     */
    suspend fun switch(conversation: Long, from: Long, to: Long, now: Long): Long? = db.withTransaction {
        if (from == to) return@withTransaction null
        val archivedVersion = versions.version(from)?.takeIf { it.conversationId == conversation } ?: return@withTransaction null
        val livingVersion = versions.version(to)?.takeIf { it.conversationId == conversation && it.groupId == archivedVersion.groupId } ?: return@withTransaction null
        val root = messages.get(archivedVersion.rootId)?.takeIf { it.conversationId == conversation } ?: return@withTransaction null
        val archivedRows = versions.messages(livingVersion.rootId).map { it.message }
        if (archivedRows.firstOrNull()?.id != livingVersion.rootId || archivedRows.none { it.id == livingVersion.displayId }) {
            return@withTransaction null
        }
        val living = messages.tail(conversation, root.createdAt, root.id)
        // The current tail is archived under the root of the "from" version, so it can be switched
        // back to later.
        hide(living, root)
        versions.unarchive(livingVersion.rootId)
        messages.insertAll(archivedRows)
        changed(conversation, now)
        livingVersion.displayId
    }

    /**
     * Removes every version group touched by a deleted id and returns the archived rows of the
     * removed groups. Those rows join the deleted set, so the loop rescans and also drops groups
     * rooted or displayed in them.
     */
    suspend fun removeForDeleted(conversation: Long, ids: Set<Long>): List<MessageEntity> {
        val attachments = mutableListOf<MessageEntity>()
        val deleted = ids.toMutableSet()
        val groups = versions.forConversation(conversation).groupBy { it.groupId }.toMutableMap()
        while (true) {
            val match = groups.entries.firstOrNull { (_, rows) -> rows.any { it.rootId in deleted || it.displayId in deleted } } ?: break
            val group = match.value
            val rows = buildList {
                for (version in group) addAll(versions.messages(version.rootId).map { it.message })
            }
            attachments += rows
            deleted += rows.map { it.id }
            versions.deleteGroup(match.key)
            groups.remove(match.key)
        }
        return attachments
    }

    private suspend fun hide(living: List<MessageEntity>, root: MessageEntity) {
        versions.archive(living.map { ChatVersionMessageEntity(it, root.id) })
        messages.deleteTail(root.conversationId, root.createdAt, root.id)
    }

    private suspend fun changed(conversation: Long, now: Long) {
        db.conversations().invalidateDeletedHistory(conversation)
        db.conversations().touch(conversation, now)
    }

    companion object {
        /**
         * Throws IllegalArgumentException when roots or archived ids repeat, when an archived id
         * is also active, or when a version's root, display or group lies outside its
         * conversation. It also throws when a version's root and display are archived under
         * different versionRoots; two active rows compare as null and null, which passes.
         */
        fun validateBackup(
            conversationIds: Set<Long>,
            active: List<MessageEntity>,
            versions: List<ChatVersionEntity>,
            archived: List<ChatVersionMessageEntity>,
        ) {
            // Nothing to check when the backup carries no version data.
            if (versions.isEmpty() && archived.isEmpty()) return
            val invalid = IllegalArgumentException("备份里的聊天版本数据不完整")
            val byRoot = versions.associateBy { it.rootId }
            val archivedById = archived.associateBy { it.message.id }
            val activeById = active.associateBy { it.id }
            val valid = byRoot.size == versions.size && archivedById.size == archived.size &&
                archivedById.keys.none(activeById::containsKey) && versions.all { version ->
                    val root = activeById[version.rootId] ?: archivedById[version.rootId]?.message
                    val display = activeById[version.displayId] ?: archivedById[version.displayId]?.message
                    version.conversationId in conversationIds && root?.conversationId == version.conversationId &&
                        display?.conversationId == version.conversationId &&
                        byRoot[version.groupId]?.conversationId == version.conversationId &&
                        archivedById[version.rootId]?.versionRoot == archivedById[version.displayId]?.versionRoot
                } && archived.all {
                    byRoot[it.versionRoot]?.conversationId == it.message.conversationId &&
                        archivedById[it.versionRoot]?.versionRoot == it.versionRoot
                }
            if (!valid) throw invalid
        }

        // Walks back over the assistant and tool rows that belong to the same reply.
        fun replyStart(history: List<MessageEntity>, index: Int): Int {
            // For example, with [user, assistant with call, tool, assistant] and index 3, the walk
            // stops at 2 because row 1 has a call. A proactive or non-assistant row returns the
            // index unchanged.
            if (history[index].role != "assistant" || history[index].proactive) return index
            var index = index
            while (
                index > 0 && history[index - 1].role in setOf("assistant", "tool") &&
                !history[index - 1].proactive && history[index - 1].call == null && history[index - 1].letterId == null
            ) index--
            return index
        }
        /**
         * Lists the image files and the audio file referenced by the rows.
         */
        fun media(rows: List<MessageEntity>): List<String> = rows.flatMap { row ->
            MessageImages.decode(row.images).map { it.file } +
                listOfNotNull(MessageAudios.decode(row.audio)?.file)
        }

        /**
         * A non-blank feed-share caption wins, then the trimmed plain text; each is cut to 160
         * characters. Empty text falls back to a label chosen from images, then error.
         */
        private fun preview(row: MessageEntity): String {
            FeedShares.decode(row.feedShare)?.caption?.takeIf { it.isNotBlank() }?.let { return it.take(160) }
            val modelText = StickerText.plain(row.content).trim().toString()
            return modelText.take(160).ifEmpty {
                when { row.images != null -> "图片"; row.error != null -> "未完成的回复"; else -> "消息" }
            }
        }
    }
}
