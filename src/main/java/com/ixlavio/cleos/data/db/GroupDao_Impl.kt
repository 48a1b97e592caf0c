/*
 * Reads and writes five SQLite tables through Room (chat_groups, group_members, group_turns,
 * group_messages and group_memories) and maps each row, column by column, to and from its entity
 * class. Every write runs through performSuspending as a read-write transaction; writes that
 * return Int report how many rows the last statement changed, so callers can tell whether a
 * guarded update took effect. One-shot reads run read-only outside a transaction, and the observe
 * methods wrap the same SELECTs in Flows that re-run whenever Room reports that their one watched
 * table changed. Many message and turn updates carry status conditions such as status = 'running',
 * so a reply changes only while its message and turn are still active. The interrupt and recover
 * methods move leftover pending or running rows to a stopped status.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The casts and underscore-named locals come from the mapping style used throughout. The adapter
 * fields hold only SQL text and bind logic, so no row data is kept between calls, and each method
 * prepares and closes its own statements on the connection that performSuspending or createFlow
 * hands it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  /**
   * The one RoomDatabase that every read, write and Flow below uses. It is assigned once in init
   * from the constructor argument and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Backs insertMemory and restoreMemories. The column list in createQuery and the bind indexes 1
   * to 8 below must stay in the same order: adding or moving a column means editing both, or
   * values land in the wrong columns without any error.
   */
  private val __insertAdapterOfGroupMemoryEntity: EntityInsertAdapter<GroupMemoryEntity> = object
      : EntityInsertAdapter<GroupMemoryEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, which leaves the key for the database to assign,
    // while any other id is stored as given. OR IGNORE makes a row that breaks a constraint, such
    // as a duplicate id, get skipped silently instead of failing the call.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `group_memories` (`id`,`groupId`,`title`,`content`,`createdAt`,`updatedAt`,`sourceMessageId`,`sourceKind`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupMemoryEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.groupId)
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.content)
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
      // A nullable Long cannot go through bindLong, so null is bound with bindNull and the column
      // stays NULL. Notes stored that way never match the IN list in notesForMessages, because
      // NULL IN (...) is never true.
      val _tmpSourceMessageId: Long? = entity.sourceMessageId
      if (_tmpSourceMessageId == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpSourceMessageId)
      }
      statement.bindText(8, entity.sourceKind)
    }
  }

  /**
   * Backs insertGroup and restoreGroups with the same OR IGNORE and nullif(?, 0) rules as the
   * memory adapter: a zero id lets the database choose the key, and a clashing row is dropped
   * without an exception.
   */
  private val __insertAdapterOfChatGroupEntity: EntityInsertAdapter<ChatGroupEntity> = object :
      EntityInsertAdapter<ChatGroupEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `chat_groups` (`id`,`title`,`createdAt`,`updatedAt`,`nextSpeaker`,`draft`,`mentions`,`draftImages`,`draftAudio`,`allowInterjections`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChatGroupEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.createdAt)
      statement.bindLong(4, entity.updatedAt)
      // nextSpeaker is an Int widened to Long for binding. The read paths narrow it back with
      // toInt(), so only values that fit in an Int come back unchanged.
      statement.bindLong(5, entity.nextSpeaker.toLong())
      statement.bindText(6, entity.draft)
      statement.bindText(7, entity.mentions)
      val _tmpDraftImages: String? = entity.draftImages
      if (_tmpDraftImages == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpDraftImages)
      }
      val _tmpDraftAudio: String? = entity.draftAudio
      if (_tmpDraftAudio == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpDraftAudio)
      }
      // SQLite has no boolean type, so the flag is stored as 1 or 0. Every reader in this class
      // treats any non-zero value as true, and appendTarget tests allowInterjections = 1 directly
      // in SQL.
      val _tmp: Int = if (entity.allowInterjections) 1 else 0
      statement.bindLong(10, _tmp.toLong())
    }
  }

  /**
   * Member rows have no id column, so there is no nullif: the update half of
   * __upsertAdapterOfGroupMemberEntity identifies a row by groupId and companionId. With OR
   * IGNORE, inserting a member the table rejects as a duplicate leaves the stored member
   * unchanged, which is the difference from saveMembers.
   */
  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity> = object :
      EntityInsertAdapter<GroupMemberEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `group_members` (`groupId`,`companionId`,`position`,`name`,`avatar`,`emoji`,`active`,`sharePrivateMemories`,`privateMemoryGrants`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
      statement.bindLong(1, entity.groupId)
      statement.bindLong(2, entity.companionId)
      statement.bindLong(3, entity.position.toLong())
      statement.bindText(4, entity.name)
      val _tmpAvatar: String? = entity.avatar
      if (_tmpAvatar == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpAvatar)
      }
      val _tmpEmoji: String? = entity.emoji
      if (_tmpEmoji == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpEmoji)
      }
      val _tmp: Int = if (entity.active) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmp_1: Int = if (entity.sharePrivateMemories) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
      // privateMemoryGrants is a non-null String and is stored exactly as given. memorySharing
      // later replaces it, together with sharePrivateMemories, in one update.
      statement.bindText(9, entity.privateMemoryGrants)
    }
  }

  /**
   * Backs insertTurn and restoreTurns. All six columns are non-null here, and targets and status
   * are plain text that later updates compare by exact value, as appendTarget does with targets.
   */
  private val __insertAdapterOfGroupTurnEntity: EntityInsertAdapter<GroupTurnEntity> = object :
      EntityInsertAdapter<GroupTurnEntity>() {
    // Same nullif(?, 0) handling as the other id-keyed tables: a turn built with id 0 gets a
    // database-assigned key, and insertTurn hands that key back to the caller.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `group_turns` (`id`,`groupId`,`userMessageId`,`targets`,`createdAt`,`status`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupTurnEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.groupId)
      statement.bindLong(3, entity.userMessageId)
      statement.bindText(4, entity.targets)
      statement.bindLong(5, entity.createdAt)
      statement.bindText(6, entity.status)
    }
  }

  /**
   * Backs insertMessage and restoreMessages. The sixteen placeholders in createQuery are bound in
   * column order by bind below. Seven of the columns are nullable and go through the null check
   * before binding.
   */
  private val __insertAdapterOfGroupMessageEntity: EntityInsertAdapter<GroupMessageEntity> = object
      : EntityInsertAdapter<GroupMessageEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `group_messages` (`id`,`groupId`,`role`,`content`,`createdAt`,`speakerId`,`speakerName`,`speakerAvatar`,`speakerEmoji`,`turnId`,`status`,`error`,`mentions`,`toolTrace`,`images`,`audio`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupMessageEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.groupId)
      statement.bindText(3, entity.role)
      statement.bindText(4, entity.content)
      statement.bindLong(5, entity.createdAt)
      // speakerId and turnId may be NULL. replies, deletionReplies and the turn subqueries compare
      // turnId with =, so a message with no turn never shows up in them.
      val _tmpSpeakerId: Long? = entity.speakerId
      if (_tmpSpeakerId == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSpeakerId)
      }
      statement.bindText(7, entity.speakerName)
      val _tmpSpeakerAvatar: String? = entity.speakerAvatar
      if (_tmpSpeakerAvatar == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpSpeakerAvatar)
      }
      val _tmpSpeakerEmoji: String? = entity.speakerEmoji
      if (_tmpSpeakerEmoji == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSpeakerEmoji)
      }
      val _tmpTurnId: Long? = entity.turnId
      if (_tmpTurnId == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpTurnId)
      }
      // status drives most guards in this class: beginReply, finishReply, saveSpeech and the
      // interrupt methods act only on rows whose status text matches exact values such as
      // 'pending' or 'running'.
      statement.bindText(11, entity.status)
      val _tmpError: String? = entity.error
      if (_tmpError == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpError)
      }
      statement.bindText(13, entity.mentions)
      statement.bindText(14, entity.toolTrace)
      // images and audio stay NULL when absent. history treats any non-NULL value, even an empty
      // string, as attached media, so binding an empty string instead of null would let a failed
      // or cancelled reply pass its media check.
      val _tmpImages: String? = entity.images
      if (_tmpImages == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpImages)
      }
      val _tmpAudio: String? = entity.audio
      if (_tmpAudio == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpAudio)
      }
    }
  }

  /**
   * Used only by saveMembers. EntityUpsertAdapter first runs the plain INSERT below and, when that
   * insert fails on a unique or primary key conflict, runs the UPDATE for the same entity.
   * Existing members are therefore overwritten, where insertMembers would keep them.
   */
  private val __upsertAdapterOfGroupMemberEntity: EntityUpsertAdapter<GroupMemberEntity> =
      EntityUpsertAdapter(object : EntityInsertAdapter<GroupMemberEntity>() {
    // There is no OR IGNORE here on purpose: the conflict has to raise an error so the upsert can
    // fall back to the UPDATE. With OR IGNORE the update half would never run.
    protected override fun createQuery(): String = "INSERT INTO `group_members` (`groupId`,`companionId`,`position`,`name`,`avatar`,`emoji`,`active`,`sharePrivateMemories`,`privateMemoryGrants`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
      statement.bindLong(1, entity.groupId)
      statement.bindLong(2, entity.companionId)
      statement.bindLong(3, entity.position.toLong())
      statement.bindText(4, entity.name)
      val _tmpAvatar: String? = entity.avatar
      if (_tmpAvatar == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpAvatar)
      }
      val _tmpEmoji: String? = entity.emoji
      if (_tmpEmoji == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpEmoji)
      }
      val _tmp: Int = if (entity.active) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmp_1: Int = if (entity.sharePrivateMemories) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
      statement.bindText(9, entity.privateMemoryGrants)
    }
  }, object :
      EntityDeleteOrUpdateAdapter<GroupMemberEntity>() {
    // The SET list writes groupId and companionId back with the values the WHERE matches, so the
    // key pair of the row never changes. Parameters 10 and 11 repeat them for the WHERE clause.
    protected override fun createQuery(): String = "UPDATE `group_members` SET `groupId` = ?,`companionId` = ?,`position` = ?,`name` = ?,`avatar` = ?,`emoji` = ?,`active` = ?,`sharePrivateMemories` = ?,`privateMemoryGrants` = ? WHERE `groupId` = ? AND `companionId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
      statement.bindLong(1, entity.groupId)
      statement.bindLong(2, entity.companionId)
      statement.bindLong(3, entity.position.toLong())
      statement.bindText(4, entity.name)
      val _tmpAvatar: String? = entity.avatar
      if (_tmpAvatar == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpAvatar)
      }
      val _tmpEmoji: String? = entity.emoji
      if (_tmpEmoji == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpEmoji)
      }
      val _tmp: Int = if (entity.active) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      val _tmp_1: Int = if (entity.sharePrivateMemories) 1 else 0
      statement.bindLong(8, _tmp_1.toLong())
      statement.bindText(9, entity.privateMemoryGrants)
      // Bound a second time for the WHERE clause, so only the row with this exact groupId and
      // companionId pair is updated. For a pair not in the table the UPDATE matches nothing.
      statement.bindLong(10, entity.groupId)
      statement.bindLong(11, entity.companionId)
    }
  })

  init {
    this.__db = __db
  }

  /**
   * Read-only is false and transaction is true for this call. It returns the id of the new row,
   * which is the database-assigned key when the entity id was 0, or -1 when OR IGNORE skipped the
   * row.
   */
  public override suspend fun insertMemory(row: GroupMemoryEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroupMemoryEntity.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Inserts the whole list inside one transaction. A conflicting row is skipped on its own rather
   * than aborting the batch, an exception partway through rolls back every row of this call, and
   * an empty list writes nothing.
   */
  public override suspend fun restoreMemories(rows: List<GroupMemoryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemoryEntity.insert(_connection, rows)
  }

  /**
   * Returns the new group id, or -1 if the row was ignored. Callers that go on to insert members,
   * turns or messages need the real id, since those rows reference the group by groupId.
   */
  public override suspend fun insertGroup(group: ChatGroupEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfChatGroupEntity.insertAndReturnId(_connection, group)
    _result
  }

  /**
   * Existing members are left untouched because of OR IGNORE, so this adds only members that are
   * not stored yet. Use saveMembers when existing rows should be replaced with the given values.
   */
  public override suspend fun insertMembers(members: List<GroupMemberEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, members)
  }

  /**
   * Returns the new turn id, or -1 when the insert was ignored. Replies that belong to the turn
   * carry this id in their turnId column, which replies and appendTarget rely on.
   */
  public override suspend fun insertTurn(turn: GroupTurnEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroupTurnEntity.insertAndReturnId(_connection, turn)
    _result
  }

  /**
   * Returns the new message id, or -1 when ignored. history, beginReply and the save methods
   * address messages by this id.
   */
  public override suspend fun insertMessage(message: GroupMessageEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroupMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Batch insert of groups in one transaction, with the same skip-on-conflict rule. Non-zero ids
   * are kept as given, so rows read by allGroups keep their ids when written back here.
   */
  public override suspend fun restoreGroups(rows: List<ChatGroupEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatGroupEntity.insert(_connection, rows)
  }

  /**
   * Batch insert of turns in one transaction. Conflicting turns are dropped silently, and their
   * messages still point at whatever turn row holds that id.
   */
  public override suspend fun restoreTurns(rows: List<GroupTurnEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupTurnEntity.insert(_connection, rows)
  }

  /**
   * Batch insert of messages in one transaction, keeping non-zero ids and skipping rows that clash
   * on a constraint.
   */
  public override suspend fun restoreMessages(rows: List<GroupMessageEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMessageEntity.insert(_connection, rows)
  }

  /**
   * Runs the upsert for each member inside one transaction: an insert for new key pairs, an update
   * of every column for pairs already present. If any row fails for another reason, the
   * transaction rolls back all of them.
   */
  public override suspend fun saveMembers(members: List<GroupMemberEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGroupMemberEntity.upsert(_connection, members)
  }

  /**
   * The Flow runs the query when collected and again each time Room reports that group_memories
   * changed; writes to other tables do not re-emit. Notes edited most recently come first, and id
   * DESC orders notes with the same updatedAt.
   */
  public override fun observeMemories(id: Long): Flow<List<GroupMemoryEntity>> {
    val _sql: String = "SELECT * FROM group_memories WHERE groupId = ? ORDER BY updatedAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("group_memories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameters are numbered from 1, while the column indexes returned by
      // getColumnIndexOrThrow count from 0.
      var _argIndex: Int = 1
      // The finally block closes the statement even when a column lookup or a row mapping throws,
      // so the prepared statement is not left open on the connection.
      try {
        _stmt.bindLong(_argIndex, id)
        // Columns are looked up by name once, before the first step, because SELECT * does not fix
        // their positions in code. A column missing from the table throws here instead of
        // returning wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _result: MutableList<GroupMemoryEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so a group without
        // notes gives an empty list, never null.
        while (_stmt.step()) {
          val _item: GroupMemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // isNull has to be checked before getLong, because getLong on a NULL column yields 0
          // rather than null, and 0 would look like a real message id.
          val _tmpSourceMessageId: Long?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getLong(_columnIndexOfSourceMessageId)
          }
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          _item =
              GroupMemoryEntity(_tmpId,_tmpGroupId,_tmpTitle,_tmpContent,_tmpCreatedAt,_tmpUpdatedAt,_tmpSourceMessageId,_tmpSourceKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeMemories but read once, in a read-only call with no
   * transaction. The result is a snapshot and does not follow later edits.
   */
  public override suspend fun memories(id: Long): List<GroupMemoryEntity> {
    val _sql: String = "SELECT * FROM group_memories WHERE groupId = ? ORDER BY updatedAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _result: MutableList<GroupMemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSourceMessageId: Long?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getLong(_columnIndexOfSourceMessageId)
          }
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          _item =
              GroupMemoryEntity(_tmpId,_tmpGroupId,_tmpTitle,_tmpContent,_tmpCreatedAt,_tmpUpdatedAt,_tmpSourceMessageId,_tmpSourceKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both groupId and id must match, so asking with an id from another group returns null rather
   * than that note.
   */
  public override suspend fun memory(
    groupId: Long,
    id: Long,
  ): GroupMemoryEntity? {
    val _sql: String = "SELECT * FROM group_memories WHERE groupId = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _result: GroupMemoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSourceMessageId: Long?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getLong(_columnIndexOfSourceMessageId)
          }
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          _result =
              GroupMemoryEntity(_tmpId,_tmpGroupId,_tmpTitle,_tmpContent,_tmpCreatedAt,_tmpUpdatedAt,_tmpSourceMessageId,_tmpSourceKind)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every note of every group with no filter and no ORDER BY, so row order is not fixed by
   * the query. restoreMemories accepts the same entity list back and keeps the ids as read.
   */
  public override suspend fun allMemories(): List<GroupMemoryEntity> {
    val _sql: String = "SELECT * FROM group_memories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _result: MutableList<GroupMemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSourceMessageId: Long?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getLong(_columnIndexOfSourceMessageId)
          }
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          _item =
              GroupMemoryEntity(_tmpId,_tmpGroupId,_tmpTitle,_tmpContent,_tmpCreatedAt,_tmpUpdatedAt,_tmpSourceMessageId,_tmpSourceKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all groups, most recently updated first, with the higher id first when updatedAt ties.
   * Because only chat_groups is watched, a new message re-emits this list only if the caller also
   * writes chat_groups, for example through touch or advance.
   */
  public override fun observeGroups(): Flow<List<ChatGroupEntity>> {
    val _sql: String = "SELECT * FROM chat_groups ORDER BY updatedAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("chat_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNextSpeaker: Int = getColumnIndexOrThrow(_stmt, "nextSpeaker")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfDraftImages: Int = getColumnIndexOrThrow(_stmt, "draftImages")
        val _columnIndexOfDraftAudio: Int = getColumnIndexOrThrow(_stmt, "draftAudio")
        val _columnIndexOfAllowInterjections: Int = getColumnIndexOrThrow(_stmt, "allowInterjections")
        val _result: MutableList<ChatGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatGroupEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextSpeaker: Int
          // getLong followed by toInt() mirrors the widening done on insert; a stored value
          // outside the Int range would be cut down to its low 32 bits.
          _tmpNextSpeaker = _stmt.getLong(_columnIndexOfNextSpeaker).toInt()
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpDraftImages: String?
          if (_stmt.isNull(_columnIndexOfDraftImages)) {
            _tmpDraftImages = null
          } else {
            _tmpDraftImages = _stmt.getText(_columnIndexOfDraftImages)
          }
          val _tmpDraftAudio: String?
          if (_stmt.isNull(_columnIndexOfDraftAudio)) {
            _tmpDraftAudio = null
          } else {
            _tmpDraftAudio = _stmt.getText(_columnIndexOfDraftAudio)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowInterjections).toInt()
          val _tmpAllowInterjections: Boolean
          // Any non-zero stored value maps to true, not just 1.
          _tmpAllowInterjections = _tmp != 0
          _item =
              ChatGroupEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpNextSpeaker,_tmpDraft,_tmpMentions,_tmpDraftImages,_tmpDraftAudio,_tmpAllowInterjections)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no group has this id, including after delete or clear remove it, since the
   * Flow re-runs on every change to chat_groups.
   */
  public override fun observeGroup(id: Long): Flow<ChatGroupEntity?> {
    val _sql: String = "SELECT * FROM chat_groups WHERE id = ?"
    return createFlow(__db, false, arrayOf("chat_groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNextSpeaker: Int = getColumnIndexOrThrow(_stmt, "nextSpeaker")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfDraftImages: Int = getColumnIndexOrThrow(_stmt, "draftImages")
        val _columnIndexOfDraftAudio: Int = getColumnIndexOrThrow(_stmt, "draftAudio")
        val _columnIndexOfAllowInterjections: Int = getColumnIndexOrThrow(_stmt, "allowInterjections")
        val _result: ChatGroupEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextSpeaker: Int
          _tmpNextSpeaker = _stmt.getLong(_columnIndexOfNextSpeaker).toInt()
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpDraftImages: String?
          if (_stmt.isNull(_columnIndexOfDraftImages)) {
            _tmpDraftImages = null
          } else {
            _tmpDraftImages = _stmt.getText(_columnIndexOfDraftImages)
          }
          val _tmpDraftAudio: String?
          if (_stmt.isNull(_columnIndexOfDraftAudio)) {
            _tmpDraftAudio = null
          } else {
            _tmpDraftAudio = _stmt.getText(_columnIndexOfDraftAudio)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowInterjections).toInt()
          val _tmpAllowInterjections: Boolean
          _tmpAllowInterjections = _tmp != 0
          _result =
              ChatGroupEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpNextSpeaker,_tmpDraft,_tmpMentions,_tmpDraftImages,_tmpDraftAudio,_tmpAllowInterjections)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Members come back in ascending position order. Inactive members are included, so filtering on
   * active is left to the caller.
   */
  public override fun observeMembers(id: Long): Flow<List<GroupMemberEntity>> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ? ORDER BY position"
    return createFlow(__db, false, arrayOf("group_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfSharePrivateMemories: Int = getColumnIndexOrThrow(_stmt, "sharePrivateMemories")
        val _columnIndexOfPrivateMemoryGrants: Int = getColumnIndexOrThrow(_stmt, "privateMemoryGrants")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpEmoji: String?
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpSharePrivateMemories: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSharePrivateMemories).toInt()
          _tmpSharePrivateMemories = _tmp_1 != 0
          val _tmpPrivateMemoryGrants: String
          _tmpPrivateMemoryGrants = _stmt.getText(_columnIndexOfPrivateMemoryGrants)
          _item =
              GroupMemberEntity(_tmpGroupId,_tmpCompanionId,_tmpPosition,_tmpName,_tmpAvatar,_tmpEmoji,_tmpActive,_tmpSharePrivateMemories,_tmpPrivateMemoryGrants)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Messages of one group in ascending id order. The Flow re-runs on any change to group_messages,
   * including streaming content updates from saveSpeech or finishReply.
   */
  public override fun observeMessages(id: Long): Flow<List<GroupMessageEntity>> {
    val _sql: String = "SELECT * FROM group_messages WHERE groupId = ? ORDER BY id"
    return createFlow(__db, false, arrayOf("group_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSpeakerId: Int = getColumnIndexOrThrow(_stmt, "speakerId")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfSpeakerAvatar: Int = getColumnIndexOrThrow(_stmt, "speakerAvatar")
        val _columnIndexOfSpeakerEmoji: Int = getColumnIndexOrThrow(_stmt, "speakerEmoji")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfToolTrace: Int = getColumnIndexOrThrow(_stmt, "toolTrace")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSpeakerId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerId)) {
            _tmpSpeakerId = null
          } else {
            _tmpSpeakerId = _stmt.getLong(_columnIndexOfSpeakerId)
          }
          val _tmpSpeakerName: String
          _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          val _tmpSpeakerAvatar: String?
          if (_stmt.isNull(_columnIndexOfSpeakerAvatar)) {
            _tmpSpeakerAvatar = null
          } else {
            _tmpSpeakerAvatar = _stmt.getText(_columnIndexOfSpeakerAvatar)
          }
          val _tmpSpeakerEmoji: String?
          if (_stmt.isNull(_columnIndexOfSpeakerEmoji)) {
            _tmpSpeakerEmoji = null
          } else {
            _tmpSpeakerEmoji = _stmt.getText(_columnIndexOfSpeakerEmoji)
          }
          val _tmpTurnId: Long?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpToolTrace: String
          _tmpToolTrace = _stmt.getText(_columnIndexOfToolTrace)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpSpeakerId,_tmpSpeakerName,_tmpSpeakerAvatar,_tmpSpeakerEmoji,_tmpTurnId,_tmpStatus,_tmpError,_tmpMentions,_tmpToolTrace,_tmpImages,_tmpAudio)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns of one group in ascending id order, re-emitted when group_turns changes, such as a
   * status change from turnStatus or interruptTurns.
   */
  public override fun observeTurns(id: Long): Flow<List<GroupTurnEntity>> {
    val _sql: String = "SELECT * FROM group_turns WHERE groupId = ? ORDER BY id"
    return createFlow(__db, false, arrayOf("group_turns")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserMessageId: Int = getColumnIndexOrThrow(_stmt, "userMessageId")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<GroupTurnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupTurnEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserMessageId: Long
          _tmpUserMessageId = _stmt.getLong(_columnIndexOfUserMessageId)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              GroupTurnEntity(_tmpId,_tmpGroupId,_tmpUserMessageId,_tmpTargets,_tmpCreatedAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a single group by id; null when no such group exists.
   */
  public override suspend fun group(id: Long): ChatGroupEntity? {
    val _sql: String = "SELECT * FROM chat_groups WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNextSpeaker: Int = getColumnIndexOrThrow(_stmt, "nextSpeaker")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfDraftImages: Int = getColumnIndexOrThrow(_stmt, "draftImages")
        val _columnIndexOfDraftAudio: Int = getColumnIndexOrThrow(_stmt, "draftAudio")
        val _columnIndexOfAllowInterjections: Int = getColumnIndexOrThrow(_stmt, "allowInterjections")
        val _result: ChatGroupEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextSpeaker: Int
          _tmpNextSpeaker = _stmt.getLong(_columnIndexOfNextSpeaker).toInt()
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpDraftImages: String?
          if (_stmt.isNull(_columnIndexOfDraftImages)) {
            _tmpDraftImages = null
          } else {
            _tmpDraftImages = _stmt.getText(_columnIndexOfDraftImages)
          }
          val _tmpDraftAudio: String?
          if (_stmt.isNull(_columnIndexOfDraftAudio)) {
            _tmpDraftAudio = null
          } else {
            _tmpDraftAudio = _stmt.getText(_columnIndexOfDraftAudio)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowInterjections).toInt()
          val _tmpAllowInterjections: Boolean
          _tmpAllowInterjections = _tmp != 0
          _result =
              ChatGroupEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpNextSpeaker,_tmpDraft,_tmpMentions,_tmpDraftImages,_tmpDraftAudio,_tmpAllowInterjections)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same ordering as observeMembers, read once. Both active and inactive members are returned.
   */
  public override suspend fun members(id: Long): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members WHERE groupId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfSharePrivateMemories: Int = getColumnIndexOrThrow(_stmt, "sharePrivateMemories")
        val _columnIndexOfPrivateMemoryGrants: Int = getColumnIndexOrThrow(_stmt, "privateMemoryGrants")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpEmoji: String?
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpSharePrivateMemories: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSharePrivateMemories).toInt()
          _tmpSharePrivateMemories = _tmp_1 != 0
          val _tmpPrivateMemoryGrants: String
          _tmpPrivateMemoryGrants = _stmt.getText(_columnIndexOfPrivateMemoryGrants)
          _item =
              GroupMemberEntity(_tmpGroupId,_tmpCompanionId,_tmpPosition,_tmpName,_tmpAvatar,_tmpEmoji,_tmpActive,_tmpSharePrivateMemories,_tmpPrivateMemoryGrants)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * id is the group, before is a message id acting as the cut-off, and limit caps how many rows
   * come back. The list is newest first.
   */
  public override suspend fun history(
    id: Long,
    before: Long,
    limit: Int,
  ): List<GroupMessageEntity> {
    // Returns earlier messages of the group, excluding before itself. If before is an assistant
    // reply, other assistant replies of its turn are kept even when their id is higher. Example:
    // before 50 is an assistant reply in turn 7, 48 is a user message, 49 a sent reply of turn 6,
    // 51 a sent reply of turn 7 and 52 a running reply of turn 7 with empty content; the result is
    // 51, 49, 48. If before is a user message, the subquery finds no row, the turnId comparison is
    // never true, and only older rows count.
    val _sql: String = """
        |SELECT * FROM group_messages
        |        WHERE groupId = ? AND id != ?
        |        AND (id < ? OR (role = 'assistant' AND turnId = (
        |            SELECT turnId FROM group_messages WHERE id = ? AND groupId = ? AND role = 'assistant'
        |        )))
        |        AND (content != '' OR images IS NOT NULL OR audio IS NOT NULL)
        |        AND (role = 'user' OR status = 'sent' OR (
        |            status IN ('failed', 'cancelled', 'interrupted') AND (images IS NOT NULL OR audio IS NOT NULL)
        |        )) ORDER BY id DESC LIMIT ?
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameter 1 is the group id, 2 to 4 all take before (exclude it, keep older rows, find
        // its turn), 5 reuses the group id inside the subquery, and 6 is the limit. Changing the
        // placeholder order in the SQL means changing these binds too.
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, before)
        _argIndex = 3
        _stmt.bindLong(_argIndex, before)
        _argIndex = 4
        _stmt.bindLong(_argIndex, before)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _argIndex = 6
        // limit is widened from Int to Long; SQLite reads a negative LIMIT as no limit, so only a
        // non-negative value caps the list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSpeakerId: Int = getColumnIndexOrThrow(_stmt, "speakerId")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfSpeakerAvatar: Int = getColumnIndexOrThrow(_stmt, "speakerAvatar")
        val _columnIndexOfSpeakerEmoji: Int = getColumnIndexOrThrow(_stmt, "speakerEmoji")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfToolTrace: Int = getColumnIndexOrThrow(_stmt, "toolTrace")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSpeakerId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerId)) {
            _tmpSpeakerId = null
          } else {
            _tmpSpeakerId = _stmt.getLong(_columnIndexOfSpeakerId)
          }
          val _tmpSpeakerName: String
          _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          val _tmpSpeakerAvatar: String?
          if (_stmt.isNull(_columnIndexOfSpeakerAvatar)) {
            _tmpSpeakerAvatar = null
          } else {
            _tmpSpeakerAvatar = _stmt.getText(_columnIndexOfSpeakerAvatar)
          }
          val _tmpSpeakerEmoji: String?
          if (_stmt.isNull(_columnIndexOfSpeakerEmoji)) {
            _tmpSpeakerEmoji = null
          } else {
            _tmpSpeakerEmoji = _stmt.getText(_columnIndexOfSpeakerEmoji)
          }
          val _tmpTurnId: Long?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpToolTrace: String
          _tmpToolTrace = _stmt.getText(_columnIndexOfToolTrace)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpSpeakerId,_tmpSpeakerName,_tmpSpeakerAvatar,_tmpSpeakerEmoji,_tmpTurnId,_tmpStatus,_tmpError,_tmpMentions,_tmpToolTrace,_tmpImages,_tmpAudio)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a message up by id alone, with no group check, so any group's message can be returned.
   */
  public override suspend fun message(id: Long): GroupMessageEntity? {
    val _sql: String = "SELECT * FROM group_messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSpeakerId: Int = getColumnIndexOrThrow(_stmt, "speakerId")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfSpeakerAvatar: Int = getColumnIndexOrThrow(_stmt, "speakerAvatar")
        val _columnIndexOfSpeakerEmoji: Int = getColumnIndexOrThrow(_stmt, "speakerEmoji")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfToolTrace: Int = getColumnIndexOrThrow(_stmt, "toolTrace")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: GroupMessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSpeakerId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerId)) {
            _tmpSpeakerId = null
          } else {
            _tmpSpeakerId = _stmt.getLong(_columnIndexOfSpeakerId)
          }
          val _tmpSpeakerName: String
          _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          val _tmpSpeakerAvatar: String?
          if (_stmt.isNull(_columnIndexOfSpeakerAvatar)) {
            _tmpSpeakerAvatar = null
          } else {
            _tmpSpeakerAvatar = _stmt.getText(_columnIndexOfSpeakerAvatar)
          }
          val _tmpSpeakerEmoji: String?
          if (_stmt.isNull(_columnIndexOfSpeakerEmoji)) {
            _tmpSpeakerEmoji = null
          } else {
            _tmpSpeakerEmoji = _stmt.getText(_columnIndexOfSpeakerEmoji)
          }
          val _tmpTurnId: Long?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpToolTrace: String
          _tmpToolTrace = _stmt.getText(_columnIndexOfToolTrace)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          _result =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpSpeakerId,_tmpSpeakerName,_tmpSpeakerAvatar,_tmpSpeakerEmoji,_tmpTurnId,_tmpStatus,_tmpError,_tmpMentions,_tmpToolTrace,_tmpImages,_tmpAudio)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * id here is a turn id. The query returns every message whose turnId matches, whatever its role
   * or group, in ascending id order; messages with a NULL turnId never match.
   */
  public override suspend fun replies(id: Long): List<GroupMessageEntity> {
    val _sql: String = "SELECT * FROM group_messages WHERE turnId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSpeakerId: Int = getColumnIndexOrThrow(_stmt, "speakerId")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfSpeakerAvatar: Int = getColumnIndexOrThrow(_stmt, "speakerAvatar")
        val _columnIndexOfSpeakerEmoji: Int = getColumnIndexOrThrow(_stmt, "speakerEmoji")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfToolTrace: Int = getColumnIndexOrThrow(_stmt, "toolTrace")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSpeakerId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerId)) {
            _tmpSpeakerId = null
          } else {
            _tmpSpeakerId = _stmt.getLong(_columnIndexOfSpeakerId)
          }
          val _tmpSpeakerName: String
          _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          val _tmpSpeakerAvatar: String?
          if (_stmt.isNull(_columnIndexOfSpeakerAvatar)) {
            _tmpSpeakerAvatar = null
          } else {
            _tmpSpeakerAvatar = _stmt.getText(_columnIndexOfSpeakerAvatar)
          }
          val _tmpSpeakerEmoji: String?
          if (_stmt.isNull(_columnIndexOfSpeakerEmoji)) {
            _tmpSpeakerEmoji = null
          } else {
            _tmpSpeakerEmoji = _stmt.getText(_columnIndexOfSpeakerEmoji)
          }
          val _tmpTurnId: Long?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpToolTrace: String
          _tmpToolTrace = _stmt.getText(_columnIndexOfToolTrace)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpSpeakerId,_tmpSpeakerName,_tmpSpeakerAvatar,_tmpSpeakerEmoji,_tmpTurnId,_tmpStatus,_tmpError,_tmpMentions,_tmpToolTrace,_tmpImages,_tmpAudio)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single turn by id with no group check; null when absent.
   */
  public override suspend fun turn(id: Long): GroupTurnEntity? {
    val _sql: String = "SELECT * FROM group_turns WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserMessageId: Int = getColumnIndexOrThrow(_stmt, "userMessageId")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: GroupTurnEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserMessageId: Long
          _tmpUserMessageId = _stmt.getLong(_columnIndexOfUserMessageId)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              GroupTurnEntity(_tmpId,_tmpGroupId,_tmpUserMessageId,_tmpTargets,_tmpCreatedAt,_tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All turns of the group that were started by the given user message, oldest first. The result
   * is empty when none match.
   */
  public override suspend fun turnsForMessage(groupId: Long, messageId: Long):
      List<GroupTurnEntity> {
    val _sql: String = "SELECT * FROM group_turns WHERE groupId = ? AND userMessageId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, messageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserMessageId: Int = getColumnIndexOrThrow(_stmt, "userMessageId")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<GroupTurnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupTurnEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserMessageId: Long
          _tmpUserMessageId = _stmt.getLong(_columnIndexOfUserMessageId)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              GroupTurnEntity(_tmpId,_tmpGroupId,_tmpUserMessageId,_tmpTargets,_tmpCreatedAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built at call time because the IN list needs one placeholder per turn id. It
   * returns messages of the group whose turnId is in that list, ordered by id.
   */
  public override suspend fun deletionReplies(groupId: Long, turnIds: List<Long>):
      List<GroupMessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM group_messages WHERE groupId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND turnId IN (")
    val _inputSize: Int = turnIds.size
    // appendPlaceholders writes the given number of question marks separated by commas. Example:
    // two turn ids give "... turnId IN (?,?) ORDER BY id", with groupId bound at 1 and the ids at
    // 2 and 3. An empty list leaves "IN ()", which SQLite accepts and which matches nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        // Binds each id at the next parameter after the group id, in list order. A very long list
        // can run past SQLite's limit on bound parameters and make prepare or bind fail.
        for (_item: Long in turnIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSpeakerId: Int = getColumnIndexOrThrow(_stmt, "speakerId")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfSpeakerAvatar: Int = getColumnIndexOrThrow(_stmt, "speakerAvatar")
        val _columnIndexOfSpeakerEmoji: Int = getColumnIndexOrThrow(_stmt, "speakerEmoji")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfToolTrace: Int = getColumnIndexOrThrow(_stmt, "toolTrace")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSpeakerId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerId)) {
            _tmpSpeakerId = null
          } else {
            _tmpSpeakerId = _stmt.getLong(_columnIndexOfSpeakerId)
          }
          val _tmpSpeakerName: String
          _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          val _tmpSpeakerAvatar: String?
          if (_stmt.isNull(_columnIndexOfSpeakerAvatar)) {
            _tmpSpeakerAvatar = null
          } else {
            _tmpSpeakerAvatar = _stmt.getText(_columnIndexOfSpeakerAvatar)
          }
          val _tmpSpeakerEmoji: String?
          if (_stmt.isNull(_columnIndexOfSpeakerEmoji)) {
            _tmpSpeakerEmoji = null
          } else {
            _tmpSpeakerEmoji = _stmt.getText(_columnIndexOfSpeakerEmoji)
          }
          val _tmpTurnId: Long?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpToolTrace: String
          _tmpToolTrace = _stmt.getText(_columnIndexOfToolTrace)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          _item_1 =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpSpeakerId,_tmpSpeakerName,_tmpSpeakerAvatar,_tmpSpeakerEmoji,_tmpTurnId,_tmpStatus,_tmpError,_tmpMentions,_tmpToolTrace,_tmpImages,_tmpAudio)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the group's notes whose sourceMessageId is one of ids, ordered by id. Notes with a
   * NULL sourceMessageId never match. The placeholder list is built as in deletionReplies.
   */
  public override suspend fun notesForMessages(groupId: Long, ids: List<Long>):
      List<GroupMemoryEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM group_memories WHERE groupId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND sourceMessageId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSourceMessageId: Int = getColumnIndexOrThrow(_stmt, "sourceMessageId")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _result: MutableList<GroupMemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: GroupMemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSourceMessageId: Long?
          if (_stmt.isNull(_columnIndexOfSourceMessageId)) {
            _tmpSourceMessageId = null
          } else {
            _tmpSourceMessageId = _stmt.getLong(_columnIndexOfSourceMessageId)
          }
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          _item_1 =
              GroupMemoryEntity(_tmpId,_tmpGroupId,_tmpTitle,_tmpContent,_tmpCreatedAt,_tmpUpdatedAt,_tmpSourceMessageId,_tmpSourceKind)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Highest id among the group's user messages, or null when the group has none.
   */
  public override suspend fun latestUserMessageId(groupId: Long): Long? {
    val _sql: String = "SELECT MAX(id) FROM group_messages WHERE groupId = ? AND role = 'user'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, groupId)
        val _result: Long?
        if (_stmt.step()) {
          // MAX over zero rows still yields one row holding NULL, so the isNull check is what
          // turns "no user message" into null.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether any stored row still refers to the media name, across this DAO's tables and
   * several other tables of the same database. List-like text columns are matched with instr, so
   * the name counts when it appears anywhere inside them; single-file columns are compared with =.
   * COALESCE turns a NULL list into an empty string, so instr returns 0 instead of NULL.
   */
  public override suspend fun mediaReferenced(name: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(\n        SELECT id FROM group_messages WHERE instr(COALESCE(images, ''), ?) > 0 OR instr(COALESCE(audio, ''), ?) > 0 OR speakerAvatar = ?\n        UNION ALL SELECT id FROM chat_groups WHERE instr(COALESCE(draftImages, ''), ?) > 0 OR instr(COALESCE(draftAudio, ''), ?) > 0\n        UNION ALL SELECT groupId FROM group_members WHERE avatar = ?\n        UNION ALL SELECT id FROM messages WHERE instr(COALESCE(images, ''), ?) > 0 OR instr(COALESCE(audio, ''), ?) > 0\n        UNION ALL SELECT id FROM diary_entries WHERE instr(blocks, ?) > 0\n        UNION ALL SELECT id FROM feed_posts WHERE instr(COALESCE(images, ''), ?) > 0\n        UNION ALL SELECT id FROM favorites WHERE instr(parts, ?) > 0\n        UNION ALL SELECT id FROM stickers WHERE file = ?\n        UNION ALL SELECT id FROM companions WHERE avatar = ? OR userAvatar = ?\n        UNION ALL SELECT articleId FROM world_pictures WHERE file = ?\n        UNION ALL SELECT id FROM world_album_photos WHERE file = ?\n    )"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The same name is bound to all sixteen placeholders, one per condition in the UNION ALL:
        // three for group_messages, two for chat_groups, one for group_members, two for messages,
        // one each for diary_entries, feed_posts, favorites and stickers, two for companions, and
        // one each for world_pictures and world_album_photos.
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        _argIndex = 3
        _stmt.bindText(_argIndex, name)
        _argIndex = 4
        _stmt.bindText(_argIndex, name)
        _argIndex = 5
        _stmt.bindText(_argIndex, name)
        _argIndex = 6
        _stmt.bindText(_argIndex, name)
        _argIndex = 7
        _stmt.bindText(_argIndex, name)
        _argIndex = 8
        _stmt.bindText(_argIndex, name)
        _argIndex = 9
        _stmt.bindText(_argIndex, name)
        _argIndex = 10
        _stmt.bindText(_argIndex, name)
        _argIndex = 11
        _stmt.bindText(_argIndex, name)
        _argIndex = 12
        _stmt.bindText(_argIndex, name)
        _argIndex = 13
        _stmt.bindText(_argIndex, name)
        _argIndex = 14
        _stmt.bindText(_argIndex, name)
        _argIndex = 15
        _stmt.bindText(_argIndex, name)
        _argIndex = 16
        _stmt.bindText(_argIndex, name)
        val _result: Boolean
        // EXISTS returns a single row holding 1 or 0, so the result is true as soon as any branch
        // of the union finds a row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The group's turn with the highest id, or null when it has none. Any status is accepted, not
   * only running.
   */
  public override suspend fun latestTurn(id: Long): GroupTurnEntity? {
    val _sql: String = "SELECT * FROM group_turns WHERE groupId = ? ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserMessageId: Int = getColumnIndexOrThrow(_stmt, "userMessageId")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: GroupTurnEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserMessageId: Long
          _tmpUserMessageId = _stmt.getLong(_columnIndexOfUserMessageId)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              GroupTurnEntity(_tmpId,_tmpGroupId,_tmpUserMessageId,_tmpTargets,_tmpCreatedAt,_tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every group row, with no filter and no ORDER BY. restoreGroups takes the same entities back
   * and keeps their ids.
   */
  public override suspend fun allGroups(): List<ChatGroupEntity> {
    val _sql: String = "SELECT * FROM chat_groups"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfNextSpeaker: Int = getColumnIndexOrThrow(_stmt, "nextSpeaker")
        val _columnIndexOfDraft: Int = getColumnIndexOrThrow(_stmt, "draft")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfDraftImages: Int = getColumnIndexOrThrow(_stmt, "draftImages")
        val _columnIndexOfDraftAudio: Int = getColumnIndexOrThrow(_stmt, "draftAudio")
        val _columnIndexOfAllowInterjections: Int = getColumnIndexOrThrow(_stmt, "allowInterjections")
        val _result: MutableList<ChatGroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatGroupEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpNextSpeaker: Int
          _tmpNextSpeaker = _stmt.getLong(_columnIndexOfNextSpeaker).toInt()
          val _tmpDraft: String
          _tmpDraft = _stmt.getText(_columnIndexOfDraft)
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpDraftImages: String?
          if (_stmt.isNull(_columnIndexOfDraftImages)) {
            _tmpDraftImages = null
          } else {
            _tmpDraftImages = _stmt.getText(_columnIndexOfDraftImages)
          }
          val _tmpDraftAudio: String?
          if (_stmt.isNull(_columnIndexOfDraftAudio)) {
            _tmpDraftAudio = null
          } else {
            _tmpDraftAudio = _stmt.getText(_columnIndexOfDraftAudio)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllowInterjections).toInt()
          val _tmpAllowInterjections: Boolean
          _tmpAllowInterjections = _tmp != 0
          _item =
              ChatGroupEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpNextSpeaker,_tmpDraft,_tmpMentions,_tmpDraftImages,_tmpDraftAudio,_tmpAllowInterjections)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every member row of every group, inactive ones included, in no fixed order.
   */
  public override suspend fun allMembers(): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM group_members"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfEmoji: Int = getColumnIndexOrThrow(_stmt, "emoji")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfSharePrivateMemories: Int = getColumnIndexOrThrow(_stmt, "sharePrivateMemories")
        val _columnIndexOfPrivateMemoryGrants: Int = getColumnIndexOrThrow(_stmt, "privateMemoryGrants")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpEmoji: String?
          if (_stmt.isNull(_columnIndexOfEmoji)) {
            _tmpEmoji = null
          } else {
            _tmpEmoji = _stmt.getText(_columnIndexOfEmoji)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpSharePrivateMemories: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSharePrivateMemories).toInt()
          _tmpSharePrivateMemories = _tmp_1 != 0
          val _tmpPrivateMemoryGrants: String
          _tmpPrivateMemoryGrants = _stmt.getText(_columnIndexOfPrivateMemoryGrants)
          _item =
              GroupMemberEntity(_tmpGroupId,_tmpCompanionId,_tmpPosition,_tmpName,_tmpAvatar,_tmpEmoji,_tmpActive,_tmpSharePrivateMemories,_tmpPrivateMemoryGrants)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every turn row of every group, in no fixed order.
   */
  public override suspend fun allTurns(): List<GroupTurnEntity> {
    val _sql: String = "SELECT * FROM group_turns"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfUserMessageId: Int = getColumnIndexOrThrow(_stmt, "userMessageId")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<GroupTurnEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupTurnEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserMessageId: Long
          _tmpUserMessageId = _stmt.getLong(_columnIndexOfUserMessageId)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              GroupTurnEntity(_tmpId,_tmpGroupId,_tmpUserMessageId,_tmpTargets,_tmpCreatedAt,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every message row of every group, in no fixed order; with long histories this list can be
   * large, since nothing limits it.
   */
  public override suspend fun allMessages(): List<GroupMessageEntity> {
    val _sql: String = "SELECT * FROM group_messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSpeakerId: Int = getColumnIndexOrThrow(_stmt, "speakerId")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfSpeakerAvatar: Int = getColumnIndexOrThrow(_stmt, "speakerAvatar")
        val _columnIndexOfSpeakerEmoji: Int = getColumnIndexOrThrow(_stmt, "speakerEmoji")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfMentions: Int = getColumnIndexOrThrow(_stmt, "mentions")
        val _columnIndexOfToolTrace: Int = getColumnIndexOrThrow(_stmt, "toolTrace")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: MutableList<GroupMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSpeakerId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerId)) {
            _tmpSpeakerId = null
          } else {
            _tmpSpeakerId = _stmt.getLong(_columnIndexOfSpeakerId)
          }
          val _tmpSpeakerName: String
          _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          val _tmpSpeakerAvatar: String?
          if (_stmt.isNull(_columnIndexOfSpeakerAvatar)) {
            _tmpSpeakerAvatar = null
          } else {
            _tmpSpeakerAvatar = _stmt.getText(_columnIndexOfSpeakerAvatar)
          }
          val _tmpSpeakerEmoji: String?
          if (_stmt.isNull(_columnIndexOfSpeakerEmoji)) {
            _tmpSpeakerEmoji = null
          } else {
            _tmpSpeakerEmoji = _stmt.getText(_columnIndexOfSpeakerEmoji)
          }
          val _tmpTurnId: Long?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getLong(_columnIndexOfTurnId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpMentions: String
          _tmpMentions = _stmt.getText(_columnIndexOfMentions)
          val _tmpToolTrace: String
          _tmpToolTrace = _stmt.getText(_columnIndexOfToolTrace)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          _item =
              GroupMessageEntity(_tmpId,_tmpGroupId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpSpeakerId,_tmpSpeakerName,_tmpSpeakerAvatar,_tmpSpeakerEmoji,_tmpTurnId,_tmpStatus,_tmpError,_tmpMentions,_tmpToolTrace,_tmpImages,_tmpAudio)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes title, content and updatedAt of one note. groupId is part of the WHERE, so a note id
   * from another group is not touched and the call returns 0.
   */
  public override suspend fun editMemory(
    groupId: Long,
    id: Long,
    title: String,
    content: String,
    at: Long,
  ): Int {
    val _sql: String = "UPDATE group_memories SET title = ?, content = ?, updatedAt = ? WHERE groupId = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, content)
        _argIndex = 3
        _stmt.bindLong(_argIndex, at)
        _argIndex = 4
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        // The UPDATE runs with a single step; an UPDATE produces no result rows.
        _stmt.step()
        // getTotalChangedRows runs SELECT changes() on the same connection, which counts the rows
        // changed by the most recent statement. It has to follow this step directly inside the
        // same block, or it would report another statement's count.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one note only when it belongs to the given group; returns 1 when it was removed and 0
   * otherwise.
   */
  public override suspend fun deleteMemory(groupId: Long, id: Long): Int {
    val _sql: String = "DELETE FROM group_memories WHERE groupId = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the listed message ids, but only those in the given group, and returns how many went.
   * An empty list builds "IN ()", deletes nothing and returns 0.
   */
  public override suspend fun deleteMessages(groupId: Long, ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM group_messages WHERE groupId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as deleteMessages for turns: only turns of the given group are removed, and the
   * return value is the number deleted.
   */
  public override suspend fun deleteTurns(groupId: Long, ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM group_turns WHERE groupId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the targets text and status of one turn, checked against its group. It returns 0
   * when the turn is missing or belongs to another group.
   */
  public override suspend fun afterMessageDeletion(
    groupId: Long,
    id: Long,
    targets: String,
    status: String,
  ): Int {
    val _sql: String = "UPDATE group_turns SET targets = ?, status = ? WHERE groupId = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, targets)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the member's sharing flag and grants text together, but only for an active member. An
   * inactive or unknown member is left alone and the call returns 0.
   */
  public override suspend fun memorySharing(
    groupId: Long,
    companionId: Long,
    enabled: Boolean,
    grants: String,
  ): Int {
    val _sql: String = "UPDATE group_members SET sharePrivateMemories = ?, privateMemoryGrants = ? WHERE groupId = ? AND companionId = ? AND active = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The flag is turned into 1 or 0 before the try block, since bindLong takes only a number.
      val _tmp: Int = if (enabled) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, grants)
        _argIndex = 3
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, companionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns Unit, so the caller cannot tell whether the id existed; options performs the same
   * title change and also reports the row count.
   */
  public override suspend fun rename(id: Long, title: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE chat_groups SET title = ? WHERE id = ?"
    // use closes the statement when the block ends, whether step succeeds or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets title and the interjection flag of one group in one statement and returns 1 when the
   * group exists, 0 otherwise.
   */
  public override suspend fun options(
    id: Long,
    title: String,
    allowed: Boolean,
  ): Int {
    val _sql: String = "UPDATE chat_groups SET title = ?, allowInterjections = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        val _tmp: Int = if (allowed) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces a running turn's targets with next only if they still equal before, making this a
   * compare-and-set: of two callers that read the same targets, the first gets 1 and the second
   * finds the text changed and gets 0. speaker is the member being added.
   */
  public override suspend fun appendTarget(
    id: Long,
    groupId: Long,
    before: String,
    next: String,
    speaker: Long,
  ): Int {
    // Every condition must hold: the turn is running in this group; the group allows
    // interjections; the turn's user message has mentions '[]'; the speaker is an active member;
    // the turn has exactly two assistant messages; every message of the turn has status 'sent';
    // and the speaker has no message in the turn yet. A turn with one or three assistant replies,
    // or one still running, returns 0.
    val _sql: String = "UPDATE group_turns SET targets = ? WHERE id = ? AND groupId = ? AND status = 'running' AND targets = ? AND EXISTS(SELECT 1 FROM chat_groups WHERE id = ? AND allowInterjections = 1) AND EXISTS(SELECT 1 FROM group_messages WHERE id = group_turns.userMessageId AND groupId = ? AND role = 'user' AND mentions = '[]') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = ? AND companionId = ? AND active = 1) AND (SELECT COUNT(*) FROM group_messages WHERE turnId = ? AND groupId = ? AND role = 'assistant') = 2 AND NOT EXISTS(SELECT 1 FROM group_messages WHERE turnId = ? AND status != 'sent') AND NOT EXISTS(SELECT 1 FROM group_messages WHERE turnId = ? AND speakerId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding map: 1 next, 2 turn id, 3 group, 4 before, 5 to 7 the group for the three
        // group-scoped subqueries, 8 speaker, 9 turn, 10 group, 11 and 12 the turn for the status
        // and speaker checks, 13 speaker. Every placeholder needs its own bind even where values
        // repeat.
        _stmt.bindText(_argIndex, next)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindText(_argIndex, before)
        _argIndex = 5
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 7
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 8
        _stmt.bindLong(_argIndex, speaker)
        _argIndex = 9
        _stmt.bindLong(_argIndex, id)
        _argIndex = 10
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 11
        _stmt.bindLong(_argIndex, id)
        _argIndex = 12
        _stmt.bindLong(_argIndex, id)
        _argIndex = 13
        _stmt.bindLong(_argIndex, speaker)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Saves the draft text and mentions of a group with no guard and no result count; the draft
   * media are left as they are.
   */
  public override suspend fun draft(
    id: Long,
    text: String,
    mentions: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chat_groups SET draft = ?, mentions = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, text)
      _argIndex = 2
      _stmt.bindText(_argIndex, mentions)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets draftImages with no guard on its previous value; passing null clears it back to NULL.
   * Returns 1 if the group exists.
   */
  public override suspend fun draftImages(id: Long, pictures: String?): Int {
    val _sql: String = "UPDATE chat_groups SET draftImages = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (pictures == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, pictures)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on the draft audio: the column changes to next only while it still equals
   * before.
   */
  public override suspend fun draftAudio(
    id: Long,
    before: String?,
    next: String?,
  ): Int {
    // IS compares NULL safely, which = does not: with before null the row matches only while
    // draftAudio is NULL. Example: two calls both expect NULL and set different names; the first
    // returns 1, and the second finds a non-NULL value and returns 0.
    val _sql: String = "UPDATE chat_groups SET draftAudio = ? WHERE id = ? AND draftAudio IS ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (next == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, next)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        if (before == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, before)
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stamps updatedAt, stores the next speaker index and, unless keepDraft is true, resets the
   * draft fields: draft becomes '', mentions '[]', and draftImages and draftAudio NULL. With
   * keepDraft true, each CASE keeps the current value.
   */
  public override suspend fun advance(
    id: Long,
    at: Long,
    next: Int,
    keepDraft: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chat_groups SET updatedAt = ?, nextSpeaker = ?, draft = CASE WHEN ? THEN draft ELSE '' END, mentions = CASE WHEN ? THEN mentions ELSE '[]' END, draftImages = CASE WHEN ? THEN draftImages ELSE NULL END, draftAudio = CASE WHEN ? THEN draftAudio ELSE NULL END WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, next.toLong())
      _argIndex = 3
      // The same flag is bound four times because each CASE WHEN ? has its own placeholder; SQLite
      // takes 1 as true and 0 as false.
      val _tmp: Int = if (keepDraft) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 4
      val _tmp_1: Int = if (keepDraft) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_1.toLong())
      _argIndex = 5
      val _tmp_2: Int = if (keepDraft) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_2.toLong())
      _argIndex = 6
      val _tmp_3: Int = if (keepDraft) 1 else 0
      _stmt.bindLong(_argIndex, _tmp_3.toLong())
      _argIndex = 7
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Only moves updatedAt, which reorders the group in observeGroups and re-emits that Flow.
   */
  public override suspend fun touch(id: Long, at: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE chat_groups SET updatedAt = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Stamps updatedAt, resets nextSpeaker to 0 and replaces mentions; the draft text and draft
   * media stay as they are.
   */
  public override suspend fun membershipChanged(
    id: Long,
    at: Long,
    mentions: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE chat_groups SET updatedAt = ?, nextSpeaker = 0, mentions = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindText(_argIndex, mentions)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Sets a turn's status by id with no group check and no check of its current status, unlike
   * interruptTurns.
   */
  public override suspend fun turnStatus(id: Long, status: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE group_turns SET status = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Claims a message for a new reply attempt: status becomes running, and content, error, tool
   * trace, images and audio are cleared. It acts only from pending, failed, cancelled or
   * interrupted, so a message already running or sent returns 0 and two callers cannot both start
   * the same reply.
   */
  public override suspend fun beginReply(id: Long): Int {
    val _sql: String = "UPDATE group_messages SET status = 'running', error = NULL, content = '', toolTrace = '{}', images = NULL, audio = NULL WHERE id = ? AND status IN ('pending', 'failed', 'cancelled', 'interrupted')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes spoken text and its audio into a running reply. audio IS NULL in the WHERE lets this
   * succeed only once per attempt: after audio is stored, later calls return 0 until beginReply
   * clears it.
   */
  public override suspend fun saveSpeech(
    id: Long,
    groupId: Long,
    speaker: Long,
    turn: Long,
    words: String,
    audio: String?,
  ): Int {
    // Besides the message matching id, group, speaker and turn while running, the turn must still
    // be running in this group and the speaker must still be an active member. Removing or
    // deactivating a member mid-reply makes further saves return 0.
    val _sql: String = "UPDATE group_messages SET content = ?, audio = ? WHERE id = ? AND groupId = ? AND speakerId = ? AND turnId = ? AND status = 'running' AND audio IS NULL AND EXISTS(SELECT 1 FROM group_turns WHERE id = ? AND groupId = ? AND status = 'running') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = ? AND companionId = ? AND active = 1)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding map: 1 words, 2 audio or NULL, 3 message id, 4 group, 5 speaker, 6 turn, 7 and 8
        // turn and group for the turn check, 9 and 10 group and speaker for the member check.
        _stmt.bindText(_argIndex, words)
        _argIndex = 2
        if (audio == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, audio)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _argIndex = 4
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, speaker)
        _argIndex = 6
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 7
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 8
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 9
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 10
        _stmt.bindLong(_argIndex, speaker)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same guards as saveSpeech but without the audio IS NULL condition and without touching audio,
   * so the transcript can be overwritten many times while the reply runs.
   */
  public override suspend fun saveCallTranscript(
    id: Long,
    groupId: Long,
    speaker: Long,
    turn: Long,
    words: String,
  ): Int {
    val _sql: String = "UPDATE group_messages SET content = ? WHERE id = ? AND groupId = ? AND speakerId = ? AND turnId = ? AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = ? AND groupId = ? AND status = 'running') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = ? AND companionId = ? AND active = 1)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, words)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, speaker)
        _argIndex = 5
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 6
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 7
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 8
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 9
        _stmt.bindLong(_argIndex, speaker)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the images of a running reply under the same message, turn and active-member guards
   * as saveCallTranscript; a finished or interrupted reply is left unchanged and 0 is returned.
   */
  public override suspend fun saveImages(
    id: Long,
    groupId: Long,
    speaker: Long,
    turn: Long,
    images: String,
  ): Int {
    val _sql: String = "UPDATE group_messages SET images = ? WHERE id = ? AND groupId = ? AND speakerId = ? AND turnId = ? AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = ? AND groupId = ? AND status = 'running') AND EXISTS(SELECT 1 FROM group_members WHERE groupId = ? AND companionId = ? AND active = 1)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, images)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, speaker)
        _argIndex = 5
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 6
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 7
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 8
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 9
        _stmt.bindLong(_argIndex, speaker)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the tool trace of a running reply. Unlike the other save methods there is no speaker or
   * member check, and the turn subquery matches the turn by id alone.
   */
  public override suspend fun saveToolTrace(
    id: Long,
    groupId: Long,
    turn: Long,
    trace: String,
  ): Int {
    val _sql: String = "UPDATE group_messages SET toolTrace = ? WHERE id = ? AND groupId = ? AND turnId = ? AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = ? AND status = 'running')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, trace)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, turn)
        _argIndex = 5
        _stmt.bindLong(_argIndex, turn)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Final write of a reply: content, status and error are replaced in one statement. It applies
   * only while the message is running and its turn is still running, so a reply interrupted in the
   * meantime keeps its interrupted state and the call returns 0.
   */
  public override suspend fun finishReply(
    id: Long,
    turn: Long,
    content: String,
    status: String,
    error: String?,
  ): Int {
    // The message is matched by id alone, without group or speaker; the turn guard is the only
    // link to the turn passed in.
    val _sql: String = "UPDATE group_messages SET content = ?, status = ?, error = ? WHERE id = ? AND status = 'running' AND EXISTS(SELECT 1 FROM group_turns WHERE id = ? AND status = 'running')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _argIndex = 5
        _stmt.bindLong(_argIndex, turn)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stops every pending or running message of one group by setting the given status and error;
   * sent, failed and other rows keep their state.
   */
  public override suspend fun interruptMessages(
    id: Long,
    status: String,
    error: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_messages SET status = ?, error = ? WHERE groupId = ? AND status IN ('pending', 'running')"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, error)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Moves the group's running turns to the given status; turns in any other status are untouched.
   */
  public override suspend fun interruptTurns(id: Long, status: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_turns SET status = ? WHERE groupId = ? AND status = 'running'"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Covers every group: any message still pending or running is marked interrupted and gets the
   * fixed error text in the SQL. Because beginReply accepts interrupted messages, these can be
   * started again.
   */
  public override suspend fun recoverMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_messages SET status = 'interrupted', error = '上次回复中断了，可以重试' WHERE status IN ('pending', 'running')"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Marks every running turn of every group as interrupted. It has no parameters, so it applies to
   * the whole table.
   */
  public override suspend fun recoverTurns(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE group_turns SET status = 'interrupted' WHERE status = 'running'"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes the group row by id. What happens to rows in other tables that carry this groupId
   * depends on their foreign keys, which this statement does not touch.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_groups WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes every row of chat_groups in one statement.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_groups"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The empty list means no TypeConverter classes are needed: every column maps directly to a
   * Long, Int, String or Boolean field.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
