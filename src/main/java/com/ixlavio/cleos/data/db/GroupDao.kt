package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * `groups` is quoted in every query because GROUPS is an SQLite keyword.
 */
@Dao
interface GroupDao {

    /**
     * Pinned groups first, then the most recently updated. id breaks ties so the order stays
     * stable.
     */
    @Query("SELECT * FROM `groups` ORDER BY pinned DESC, updatedAt DESC, id DESC")
    fun observeGroups(): Flow<List<ChatGroupEntity>>

    @Query("SELECT * FROM `groups` WHERE id = :id")
    fun observeGroup(id: Long): Flow<ChatGroupEntity?>

    @Query("SELECT * FROM `groups` WHERE id = :id")
    suspend fun group(id: Long): ChatGroupEntity?

    @Query("SELECT * FROM `groups` ORDER BY id")
    suspend fun allGroups(): List<ChatGroupEntity>

    @Query("SELECT * FROM chat_group_members WHERE groupId = :id ORDER BY seat")
    fun observeMembers(id: Long): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM chat_group_members WHERE groupId = :id ORDER BY seat")
    suspend fun members(id: Long): List<GroupMemberEntity>

    @Query("SELECT * FROM chat_group_members ORDER BY groupId, seat")
    suspend fun allMembers(): List<GroupMemberEntity>

    @Query("SELECT * FROM group_messages WHERE groupId = :id ORDER BY id")
    fun observeMessages(id: Long): Flow<List<GroupMessageEntity>>

    @Query("SELECT * FROM group_messages ORDER BY id")
    suspend fun allMessages(): List<GroupMessageEntity>

    @Query("SELECT * FROM group_turns WHERE groupId = :id ORDER BY id")
    fun observeTurns(id: Long): Flow<List<GroupTurnEntity>>

    @Query("SELECT * FROM group_turns ORDER BY id")
    suspend fun allTurns(): List<GroupTurnEntity>

    @Query("SELECT * FROM group_memories WHERE groupId = :id ORDER BY updatedAt DESC")
    fun observeMemories(id: Long): Flow<List<GroupMemoryEntity>>

    @Insert
    suspend fun insertGroup(group: ChatGroupEntity): Long

    @Insert
    suspend fun insertMembers(members: List<GroupMemberEntity>)

    @Upsert
    suspend fun saveMembers(members: List<GroupMemberEntity>)

    @Query("UPDATE `groups` SET title = :title WHERE id = :id")
    suspend fun rename(id: Long, title: String)

    /**
     * Returns 0 when no group has this id.
     */
    @Query("UPDATE `groups` SET title = :title, autonomy = :allowed WHERE id = :id")
    suspend fun options(id: Long, title: String, allowed: Boolean): Int

    /**
     * updatedAt drives the list order in observeGroups.
     */
    @Query("UPDATE `groups` SET updatedAt = :at WHERE id = :id")
    suspend fun touch(id: Long, at: Long)

    /** Moves the wheel to seat [next]; the draft is cleared unless [keepDraft]. */
    @Query("UPDATE `groups` SET updatedAt = :at, nextSeat = :next, draft = CASE WHEN :keepDraft THEN draft ELSE '' END WHERE id = :id")
    suspend fun advance(id: Long, at: Long, next: Int, keepDraft: Boolean = false)

    @Query("UPDATE `groups` SET updatedAt = :at, draftMentions = :mentions WHERE id = :id")
    suspend fun membershipChanged(id: Long, at: Long, mentions: String)

    @Query("UPDATE `groups` SET draft = :text, draftMentions = :mentions WHERE id = :id")
    suspend fun draft(id: Long, text: String, mentions: String)

    /** Replaces the draft recording only while it is still [before]. */
    @Query("UPDATE `groups` SET draftAudio = :next WHERE id = :id AND draftAudio = :before")
    suspend fun draftAudio(id: Long, before: String?, next: String?): Int

    @Query("UPDATE `groups` SET draftImages = :pictures WHERE id = :id")
    suspend fun draftImages(id: Long, pictures: String?): Int

    @Query("DELETE FROM `groups` WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM `groups`")
    suspend fun clear()

    @Query("SELECT * FROM group_memories WHERE groupId = :id ORDER BY updatedAt DESC")
    suspend fun memories(id: Long): List<GroupMemoryEntity>

    @Query("SELECT * FROM group_memories WHERE groupId = :groupId AND id = :id")
    suspend fun memory(groupId: Long, id: Long): GroupMemoryEntity?

    @Query("DELETE FROM group_memories WHERE groupId = :groupId AND id = :id")
    suspend fun deleteMemory(groupId: Long, id: Long): Int

    /**
     * A primary key conflict throws instead of overwriting an existing memory.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMemory(row: GroupMemoryEntity): Long

    /**
     * title is written to the facet column. Returns 0 when the memory is not in this group.
     */
    @Query("UPDATE group_memories SET facet = :title, content = :content, updatedAt = :at WHERE groupId = :groupId AND id = :id")
    suspend fun editMemory(groupId: Long, id: Long, title: String, content: String, at: Long): Int

    @Query("SELECT * FROM group_memories ORDER BY id")
    suspend fun allMemories(): List<GroupMemoryEntity>

    /**
     * Returns 0 when the companion is not a member of the group.
     */
    @Query("UPDATE chat_group_members SET shareMemories = :enabled, memoryGrants = :grants WHERE groupId = :groupId AND companionId = :companionId")
    suspend fun memorySharing(groupId: Long, companionId: Long, enabled: Boolean, grants: String): Int

    /**
     * Only replies of this group are returned, even if a turn id belongs to another group.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND seatTurnId IN (:turnIds) ORDER BY id")
    suspend fun deletionReplies(groupId: Long, turnIds: List<Long>): List<GroupMessageEntity>

    @Query("UPDATE group_messages SET targets = :targets, status = :status WHERE groupId = :groupId AND id = :id")
    suspend fun afterMessageDeletion(groupId: Long, id: Long, targets: String, status: String): Int

    /**
     * Matches notes tied to a message by the single sourceMessageId or by any entry of the JSON
     * array sourceMessageIds. The CAST lets entries stored as text still compare with the integer
     * ids.
     */
    @Query("SELECT * FROM group_memories WHERE groupId = :groupId AND (sourceMessageId IN (:ids) OR EXISTS(SELECT 1 FROM json_each(sourceMessageIds) WHERE CAST(value AS INTEGER) IN (:ids)))")
    suspend fun notesForMessages(groupId: Long, ids: List<Long>): List<GroupMemoryEntity>

    @Query("DELETE FROM group_messages WHERE groupId = :groupId AND id IN (:ids)")
    suspend fun deleteMessages(groupId: Long, ids: List<Long>): Int

    @Query("DELETE FROM group_turns WHERE groupId = :groupId AND id IN (:ids)")
    suspend fun deleteTurns(groupId: Long, ids: List<Long>): Int

    /**
     * Substring match, so the file counts as referenced when its name appears anywhere in a
     * message's attachments or a group's draftImages text. draftAudio must match exactly. Any
     * message or group counts, not only one group.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM group_messages WHERE attachments LIKE '%' || :name || '%') OR EXISTS(SELECT 1 FROM `groups` WHERE draftAudio = :name OR draftImages LIKE '%' || :name || '%')")
    suspend fun mediaReferenced(name: String): Boolean

    @Insert
    suspend fun insertMessage(message: GroupMessageEntity): Long

    @Insert
    suspend fun insertTurn(turn: GroupTurnEntity): Long

    @Query("SELECT * FROM group_messages WHERE id = :id")
    suspend fun message(id: Long): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE seatTurnId = :id ORDER BY id")
    suspend fun replies(id: Long): List<GroupMessageEntity>

    /**
     * Keyset paging, newest first. Pass the smallest id of the previous page as before. For
     * example, before = 101 and limit = 50 returns ids 100 down to 51 when they all exist.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :id AND id < :before ORDER BY id DESC LIMIT :limit")
    suspend fun history(id: Long, before: Long, limit: Int): List<GroupMessageEntity>

    @Query("SELECT * FROM group_turns WHERE id = :id")
    suspend fun turn(id: Long): GroupTurnEntity?

    @Query("SELECT * FROM group_turns WHERE groupId = :id ORDER BY id DESC LIMIT 1")
    suspend fun latestTurn(id: Long): GroupTurnEntity?

    @Query("SELECT * FROM group_turns WHERE groupId = :groupId AND messageId = :messageId ORDER BY id")
    suspend fun turnsForMessage(groupId: Long, messageId: Long): List<GroupTurnEntity>

    /** The newest owner message that was delivered. */
    @Query("SELECT id FROM group_messages WHERE groupId = :groupId AND role = 'user' AND status = 'delivered' ORDER BY id DESC LIMIT 1")
    suspend fun latestUserMessageId(groupId: Long): Long?

    @Query("UPDATE group_turns SET status = :status WHERE id = :id")
    suspend fun turnStatus(id: Long, status: String)

    /**
     * Only a pending reply can start. A result of 0 means it was already running, finished or
     * interrupted.
     */
    @Query("UPDATE group_messages SET status = 'running' WHERE id = :id AND status = 'pending'")
    suspend fun beginReply(id: Long): Int

    /**
     * Writes only while the reply is still running for this turn, so a reply already interrupted
     * or finished keeps its status.
     */
    @Query("UPDATE group_messages SET content = :content, status = :status, errorReason = :error WHERE id = :id AND seatTurnId = :turn AND status = 'running'")
    suspend fun finishReply(id: Long, turn: Long, content: String, status: String, error: String?): Int

    /** Adds [next] to a message's targets only while they are still [before]. */
    @Query("UPDATE group_messages SET targets = :next WHERE id = :id AND groupId = :groupId AND targets = :before AND speakerId = :speaker")
    suspend fun appendTarget(id: Long, groupId: Long, before: String, next: String, speaker: Long): Int

    /**
     * Changes nothing unless the message belongs to this group, speaker and turn. Check the
     * returned count.
     */
    @Query("UPDATE group_messages SET content = :words WHERE id = :id AND groupId = :groupId AND speakerId = :speaker AND seatTurnId = :turn")
    suspend fun saveCallTranscript(id: Long, groupId: Long, speaker: Long, turn: Long, words: String): Int

    @Query("UPDATE group_messages SET attachments = :images WHERE id = :id AND groupId = :groupId AND speakerId = :speaker AND seatTurnId = :turn")
    suspend fun saveImages(id: Long, groupId: Long, speaker: Long, turn: Long, images: String): Int

    @Query("UPDATE group_messages SET content = :words, audio = :audio WHERE id = :id AND groupId = :groupId AND speakerId = :speaker AND seatTurnId = :turn")
    suspend fun saveSpeech(id: Long, groupId: Long, speaker: Long, turn: Long, words: String, audio: String?): Int

    @Query("UPDATE group_messages SET toolTrace = :trace WHERE id = :id AND groupId = :groupId AND seatTurnId = :turn")
    suspend fun saveToolTrace(id: Long, groupId: Long, turn: Long, trace: String): Int

    /**
     * Only unfinished messages change, and finished ones keep their status and error.
     */
    @Query("UPDATE group_messages SET status = :status, errorReason = :error WHERE groupId = :id AND status IN ('running', 'pending')")
    suspend fun interruptMessages(id: Long, status: String, error: String)

    @Query("UPDATE group_turns SET status = :status WHERE groupId = :id AND status IN ('running', 'pending')")
    suspend fun interruptTurns(id: Long, status: String)

    /** Ends messages left running or pending by a previous process. */
    @Query("UPDATE group_messages SET status = 'interrupted' WHERE status IN ('running', 'pending')")
    suspend fun recoverMessages()

    /** Ends turns left running or pending by a previous process. */
    @Query("UPDATE group_turns SET status = 'interrupted' WHERE status IN ('running', 'pending')")
    suspend fun recoverTurns()

    /**
     * REPLACE overwrites rows with the same primary key, so restored rows keep their ids.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restoreGroups(rows: List<ChatGroupEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restoreMemories(rows: List<GroupMemoryEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restoreMessages(rows: List<GroupMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun restoreTurns(rows: List<GroupTurnEntity>)
}
