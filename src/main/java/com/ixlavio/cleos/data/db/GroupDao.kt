/*
 * Declares the Room queries for group chats across chat_groups, group_members, group_messages,
 * group_turns and group_memories. Flow-returning queries re-emit when their tables change, while
 * the suspend versions read once. A reply message goes from pending to running through beginReply.
 * The save queries and finishReply then land only while both the message and its turn are still
 * running, so interrupting the turn makes later writes from that reply return 0. Many writes
 * return the changed-row count, so a caller can tell whether the row still matched its guard. The
 * all reads and the REPLACE restore inserts work on whole tables.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    /**
     * The most recently updated first. id breaks ties so the order stays
     * stable.
     */
    @Query("SELECT * FROM chat_groups ORDER BY updatedAt DESC, id DESC")
    fun observeGroups(): Flow<List<ChatGroupEntity>>

    /**
     * Emits null while no group has this id.
     */
    @Query("SELECT * FROM chat_groups WHERE id = :id")
    fun observeGroup(id: Long): Flow<ChatGroupEntity?>

    @Query("SELECT * FROM chat_groups WHERE id = :id")
    suspend fun group(id: Long): ChatGroupEntity?

    @Query("SELECT * FROM chat_groups")
    suspend fun allGroups(): List<ChatGroupEntity>

    /**
     * Sorted by position, so observers and members() list the seats in the same order.
     */
    @Query("SELECT * FROM group_members WHERE groupId = :id ORDER BY position")
    fun observeMembers(id: Long): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM group_members WHERE groupId = :id ORDER BY position")
    suspend fun members(id: Long): List<GroupMemberEntity>

    @Query("SELECT * FROM group_members")
    suspend fun allMembers(): List<GroupMemberEntity>

    @Query("SELECT * FROM group_messages WHERE groupId = :id ORDER BY id")
    fun observeMessages(id: Long): Flow<List<GroupMessageEntity>>

    @Query("SELECT * FROM group_messages ORDER BY id")
    suspend fun allMessages(): List<GroupMessageEntity>

    @Query("SELECT * FROM group_turns WHERE groupId = :id ORDER BY id")
    fun observeTurns(id: Long): Flow<List<GroupTurnEntity>>

    @Query("SELECT * FROM group_turns ORDER BY id")
    suspend fun allTurns(): List<GroupTurnEntity>

    /**
     * Newest edits come first; ties on updatedAt have no fixed order, unlike observeGroups.
     */
    @Query("SELECT * FROM group_memories WHERE groupId = :id ORDER BY updatedAt DESC")
    fun observeMemories(id: Long): Flow<List<GroupMemoryEntity>>

    @Insert
    suspend fun insertGroup(group: ChatGroupEntity): Long

    /**
     * A plain insert aborts on a duplicate key, unlike saveMembers below, which updates the
     * existing row.
     */
    @Insert
    suspend fun insertMembers(members: List<GroupMemberEntity>)

    @Upsert
    suspend fun saveMembers(members: List<GroupMemberEntity>)

    @Query("UPDATE chat_groups SET title = :title WHERE id = :id")
    suspend fun rename(id: Long, title: String)

    /**
     * Returns the number of groups changed, so 0 means the id no longer exists.
     */
    @Query("UPDATE chat_groups SET title = :title, allowInterjections = :allowed WHERE id = :id")
    suspend fun options(id: Long, title: String, allowed: Boolean): Int

    /**
     * Only bumps updatedAt, which moves the group to the top of observeGroups.
     */
    @Query("UPDATE chat_groups SET updatedAt = :at WHERE id = :id")
    suspend fun touch(id: Long, at: Long)

    /** Moves the wheel to seat [next]; the draft is cleared unless [keepDraft]. */
    @Query("UPDATE chat_groups SET updatedAt = :at, nextSpeaker = :next, draft = CASE WHEN :keepDraft THEN draft ELSE '' END, mentions = CASE WHEN :keepDraft THEN mentions ELSE '[]' END, draftImages = CASE WHEN :keepDraft THEN draftImages ELSE NULL END, draftAudio = CASE WHEN :keepDraft THEN draftAudio ELSE NULL END WHERE id = :id")
    suspend fun advance(id: Long, at: Long, next: Int, keepDraft: Boolean = false)

    /**
     * Resets nextSpeaker to 0 and replaces mentions, while the draft text, images and audio stay
     * as they were.
     */
    @Query("UPDATE chat_groups SET updatedAt = :at, nextSpeaker = 0, mentions = :mentions WHERE id = :id")
    suspend fun membershipChanged(id: Long, at: Long, mentions: String)

    @Query("UPDATE chat_groups SET draft = :text, mentions = :mentions WHERE id = :id")
    suspend fun draft(id: Long, text: String, mentions: String)

    /** Replaces the draft recording only while it is still [before]. */
    @Query("UPDATE chat_groups SET draftAudio = :next WHERE id = :id AND draftAudio IS :before")
    suspend fun draftAudio(id: Long, before: String?, next: String?): Int

    /**
     * Unlike draftAudio, this writes unconditionally; the result is 0 only when the group is
     * missing.
     */
    @Query("UPDATE chat_groups SET draftImages = :pictures WHERE id = :id")
    suspend fun draftImages(id: Long, pictures: String?): Int

    @Query("DELETE FROM chat_groups WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM chat_groups")
    suspend fun clear()

    @Query("SELECT * FROM group_memories WHERE groupId = :id ORDER BY updatedAt DESC")
    suspend fun memories(id: Long): List<GroupMemoryEntity>

    /**
     * Scoped by groupId as well as id, so an id from another group returns null.
     */
    @Query("SELECT * FROM group_memories WHERE groupId = :groupId AND id = :id")
    suspend fun memory(groupId: Long, id: Long): GroupMemoryEntity?

    @Query("DELETE FROM group_memories WHERE groupId = :groupId AND id = :id")
    suspend fun deleteMemory(groupId: Long, id: Long): Int

    /**
     * ABORT makes a clashing primary key throw instead of overwriting, while restoreMemories uses
     * REPLACE.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMemory(row: GroupMemoryEntity): Long

    /**
     * Returns 0 when the memory is not in this group.
     */
    @Query("UPDATE group_memories SET title = :title, content = :content, updatedAt = :at WHERE groupId = :groupId AND id = :id")
    suspend fun editMemory(groupId: Long, id: Long, title: String, content: String, at: Long): Int

    @Query("SELECT * FROM group_memories ORDER BY id")
    suspend fun allMemories(): List<GroupMemoryEntity>

    /**
     * Only an active membership row is changed, so 0 means the companion is not an active member
     * of this group.
     */
    @Query("UPDATE group_members SET sharePrivateMemories = :enabled, privateMemoryGrants = :grants WHERE groupId = :groupId AND companionId = :companionId AND active = 1")
    suspend fun memorySharing(groupId: Long, companionId: Long, enabled: Boolean, grants: String): Int

    /**
     * Room expands turnIds into one placeholder per element. Replies outside this group are
     * excluded even when their turn id is listed.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId AND turnId IN (:turnIds) ORDER BY id")
    suspend fun deletionReplies(groupId: Long, turnIds: List<Long>): List<GroupMessageEntity>

    /**
     * Scoped by groupId, so a turn id from another group changes nothing and returns 0.
     */
    @Query("UPDATE group_turns SET targets = :targets, status = :status WHERE groupId = :groupId AND id = :id")
    suspend fun afterMessageDeletion(groupId: Long, id: Long, targets: String, status: String): Int

    /**
     * Matches notes tied to one of the messages by sourceMessageId.
     */
    @Query("SELECT * FROM group_memories WHERE groupId = :groupId AND sourceMessageId IN (:ids) ORDER BY id")
    suspend fun notesForMessages(groupId: Long, ids: List<Long>): List<GroupMemoryEntity>

    /**
     * The groupId check skips ids that belong to other groups, and the count says how many rows
     * were actually removed.
     */
    @Query("DELETE FROM group_messages WHERE groupId = :groupId AND id IN (:ids)")
    suspend fun deleteMessages(groupId: Long, ids: List<Long>): Int

    @Query("DELETE FROM group_turns WHERE groupId = :groupId AND id IN (:ids)")
    suspend fun deleteTurns(groupId: Long, ids: List<Long>): Int

    /**
     * Returns true if any listed table still refers to name. List-valued text columns are searched
     * with instr as a substring: images, audio, blocks, parts and the draft fields. Avatar and
     * file columns need an exact match. COALESCE turns a NULL column into an empty string, so
     * instr yields 0 rather than NULL. Because the match is by substring, a name contained inside
     * a longer stored value also counts as referenced.
     */
    @Query("SELECT EXISTS( SELECT id FROM group_messages WHERE instr(COALESCE(images, ''), :name) > 0 OR instr(COALESCE(audio, ''), :name) > 0 OR speakerAvatar = :name UNION ALL SELECT id FROM chat_groups WHERE instr(COALESCE(draftImages, ''), :name) > 0 OR instr(COALESCE(draftAudio, ''), :name) > 0 UNION ALL SELECT groupId FROM group_members WHERE avatar = :name UNION ALL SELECT id FROM messages WHERE instr(COALESCE(images, ''), :name) > 0 OR instr(COALESCE(audio, ''), :name) > 0 UNION ALL SELECT id FROM diary_entries WHERE instr(blocks, :name) > 0 UNION ALL SELECT id FROM feed_posts WHERE instr(COALESCE(images, ''), :name) > 0 UNION ALL SELECT id FROM favorites WHERE instr(parts, :name) > 0 UNION ALL SELECT id FROM stickers WHERE file = :name UNION ALL SELECT id FROM companions WHERE avatar = :name OR userAvatar = :name UNION ALL SELECT articleId FROM world_pictures WHERE file = :name UNION ALL SELECT id FROM world_album_photos WHERE file = :name )")
    suspend fun mediaReferenced(name: String): Boolean

    /**
     * Returns the new row id assigned by SQLite.
     */
    @Insert
    suspend fun insertMessage(message: GroupMessageEntity): Long

    @Insert
    suspend fun insertTurn(turn: GroupTurnEntity): Long

    @Query("SELECT * FROM group_messages WHERE id = :id")
    suspend fun message(id: Long): GroupMessageEntity?

    @Query("SELECT * FROM group_messages WHERE turnId = :id ORDER BY id")
    suspend fun replies(id: Long): List<GroupMessageEntity>

    /**
     * Keyset paging: returns up to limit messages with an id below before, newest first. Example:
     * before 100 with limit 20 gives up to 20 rows from id 99 downward. Passing the smallest
     * returned id as the next before continues further back.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :id AND id < :before ORDER BY id DESC LIMIT :limit")
    suspend fun history(id: Long, before: Long, limit: Int): List<GroupMessageEntity>

    @Query("SELECT * FROM group_turns WHERE id = :id")
    suspend fun turn(id: Long): GroupTurnEntity?

    @Query("SELECT * FROM group_turns WHERE groupId = :id ORDER BY id DESC LIMIT 1")
    suspend fun latestTurn(id: Long): GroupTurnEntity?

    @Query("SELECT * FROM group_turns WHERE groupId = :groupId AND userMessageId = :messageId ORDER BY id")
    suspend fun turnsForMessage(groupId: Long, messageId: Long): List<GroupTurnEntity>

    /** The newest owner message that was delivered. */
    @Query("SELECT id FROM group_messages WHERE groupId = :groupId AND role = 'user' AND status = 'delivered' ORDER BY id DESC LIMIT 1")
    suspend fun latestUserMessageId(groupId: Long): Long?

    @Query("UPDATE group_turns SET status = :status WHERE id = :id")
    suspend fun turnStatus(id: Long, status: String)

    /**
     * Only moves pending to running, so when two callers race, one gets 1 and the other 0. A
     * message that is already running or finished also gives 0.
     */
    @Query("UPDATE group_messages SET status = 'running' WHERE id = :id AND status = 'pending'")
    suspend fun beginReply(id: Long): Int

    /**
     * The result is written only while the message is running and its turn is still running. After
     * interruptTurns the update returns 0 and the content is dropped.
     */
    @Query("UPDATE group_messages SET content = :content, status = :status, error = :error WHERE id = :id AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = :turn AND status = 'running')")
    suspend fun finishReply(id: Long, turn: Long, content: String, status: String, error: String?): Int

    /** Adds [next] to a message's targets only while they are still [before]. */
    @Query("UPDATE group_turns SET targets = :next WHERE id = :id AND groupId = :groupId AND status = 'running' AND targets = :before AND EXISTS(SELECT 1 FROM chat_groups WHERE id = :groupId AND allowInterjections = 1) AND EXISTS(SELECT 1 FROM group_messages WHERE id = group_turns.userMessageId AND groupId = :groupId AND role = 'user' AND mentions = '[]') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = :groupId AND companionId = :speaker AND active = 1) AND (SELECT COUNT(*) FROM group_messages WHERE turnId = :id AND groupId = :groupId AND role = 'assistant') = 2 AND NOT EXISTS(SELECT 1 FROM group_messages WHERE turnId = :id AND status != 'sent') AND NOT EXISTS(SELECT 1 FROM group_messages WHERE turnId = :id AND speakerId = :speaker)")
    suspend fun appendTarget(id: Long, groupId: Long, before: String, next: String, speaker: Long): Int

    /**
     * Besides matching the message to its group, speaker and turn, this rechecks that the turn is
     * running and the speaker is still an active member. A removed speaker or a stopped turn makes
     * it return 0.
     */
    @Query("UPDATE group_messages SET content = :words WHERE id = :id AND groupId = :groupId AND speakerId = :speaker AND turnId = :turn AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = :turn AND groupId = :groupId AND status = 'running') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = :groupId AND companionId = :speaker AND active = 1)")
    suspend fun saveCallTranscript(id: Long, groupId: Long, speaker: Long, turn: Long, words: String): Int

    /**
     * Uses the same guards as saveCallTranscript, applied to the images column.
     */
    @Query("UPDATE group_messages SET images = :images WHERE id = :id AND groupId = :groupId AND speakerId = :speaker AND turnId = :turn AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = :turn AND groupId = :groupId AND status = 'running') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = :groupId AND companionId = :speaker AND active = 1)")
    suspend fun saveImages(id: Long, groupId: Long, speaker: Long, turn: Long, images: String): Int

    /**
     * The audio IS NULL guard lets speech be saved once per message; a second call returns 0 and
     * keeps the first audio.
     */
    @Query("UPDATE group_messages SET content = :words, audio = :audio WHERE id = :id AND groupId = :groupId AND speakerId = :speaker AND turnId = :turn AND status = 'running' AND audio IS NULL AND EXISTS(SELECT 1 FROM group_turns WHERE id = :turn AND groupId = :groupId AND status = 'running') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = :groupId AND companionId = :speaker AND active = 1)")
    suspend fun saveSpeech(id: Long, groupId: Long, speaker: Long, turn: Long, words: String, audio: String?): Int

    /**
     * Guards on message id, group, turn and both running statuses; speaker and membership are not
     * checked here.
     */
    @Query("UPDATE group_messages SET toolTrace = :trace WHERE id = :id AND groupId = :groupId AND turnId = :turn AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = :turn AND status = 'running')")
    suspend fun saveToolTrace(id: Long, groupId: Long, turn: Long, trace: String): Int

    /**
     * Ends every unfinished message of one group with the given status and error, while finished
     * messages keep theirs.
     */
    @Query("UPDATE group_messages SET status = :status, error = :error WHERE groupId = :id AND status IN ('pending', 'running')")
    suspend fun interruptMessages(id: Long, status: String, error: String)

    /**
     * Once turns leave running, finishReply and the save queries on those turns return 0.
     */
    @Query("UPDATE group_turns SET status = :status WHERE groupId = :id AND status IN ('running', 'pending')")
    suspend fun interruptTurns(id: Long, status: String)

    /** Ends messages left running or pending by a previous process. */
    @Query("UPDATE group_messages SET status = 'interrupted' WHERE status IN ('running', 'pending')")
    suspend fun recoverMessages()

    /** Ends turns left running or pending by a previous process. */
    @Query("UPDATE group_turns SET status = 'interrupted' WHERE status IN ('running', 'pending')")
    suspend fun recoverTurns()

    /**
     * REPLACE lets a restored row overwrite any existing row with the same primary key.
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
