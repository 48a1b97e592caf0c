/*
 * Reads and writes rows of the letters table, and two statements also touch the messages table,
 * all through Room's connection API. Inserts and full-row updates use two adapters that are built
 * once in init. Every other method prepares its own SQL, binds arguments by 1-based position,
 * steps the statement, and closes it in a finally block. Suspend methods run inside
 * performSuspending as either read-only reads or write transactions. observe and observeFor
 * instead return Flows that run their query again whenever the letters table changes. Mapping code
 * looks up each column by name before reading rows, so a table without an expected column fails
 * with an exception instead of reading the wrong data.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements LetterDao on top of one RoomDatabase. Its only state is that database and the insert
 * and update adapters, and none of them change after init.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class LetterDao_Impl(
  __db: RoomDatabase,
) : LetterDao {
  /**
   * Every method gets its connection from this database. The two Flow methods also register with
   * it for change notifications on the letters table.
   */
  private val __db: RoomDatabase

  /**
   * Binds a LetterEntity to the INSERT statement given by createQuery. insert and insertAll share
   * it.
   */
  private val __insertAdapterOfLetterEntity: EntityInsertAdapter<LetterEntity>

  /**
   * Binds a LetterEntity to the full-row UPDATE. It needs one more parameter than the insert
   * adapter, for the WHERE id.
   */
  private val __updateAdapterOfLetterEntity: EntityDeleteOrUpdateAdapter<LetterEntity>
  /**
   * The constructor parameter has the same name as the field, so the assignments must go through
   * this. to reach the property and not the parameter.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLetterEntity = object : EntityInsertAdapter<LetterEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. For example, id
      // 0 becomes NULL and the row gets the next key. Any other id is stored as given. With OR
      // ABORT, reusing an id that already exists raises a constraint error and no row is written.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `letters` (`id`,`companionId`,`author`,`content`,`createdAt`,`deliverAt`,`readAt`,`replyTo`,`replyDueAt`,`sourceType`,`title`,`envelope`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 12 must follow the column order in the INSERT list above. A
      // nullable field binds an explicit SQL NULL, so that queries using IS NULL, such as
      // instantDraft, match the row.
      protected override fun bind(statement: SQLiteStatement, entity: LetterEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.content)
        statement.bindLong(5, entity.createdAt)
        // A null deliverAt is stored as NULL. instantDraft only selects such rows, and unanswered
        // only selects rows where it is set.
        val _tmpDeliverAt: Long? = entity.deliverAt
        if (_tmpDeliverAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDeliverAt)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpReadAt)
        }
        val _tmpReplyTo: Long? = entity.replyTo
        if (_tmpReplyTo == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReplyTo)
        }
        val _tmpReplyDueAt: Long? = entity.replyDueAt
        if (_tmpReplyDueAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpReplyDueAt)
        }
        // sourceType and title are non-null, so they are bound as text with no null check. The
        // string values compared in the queries below, such as 'instant' and 'retrospective',
        // arrive through this field.
        statement.bindText(10, entity.sourceType)
        statement.bindText(11, entity.title)
        // envelope is the only nullable text column, and it takes the same null-or-value branch as
        // the Long columns.
        val _tmpEnvelope: String? = entity.envelope
        if (_tmpEnvelope == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEnvelope)
        }
      }
    }
    this.__updateAdapterOfLetterEntity = object : EntityDeleteOrUpdateAdapter<LetterEntity>() {
      // Every column is written, including id, and the row is found by WHERE id = ?. Both
      // placeholders receive entity.id, so the key is rewritten to itself. A constraint violation
      // aborts the statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `letters` SET `id` = ?,`companionId` = ?,`author` = ?,`content` = ?,`createdAt` = ?,`deliverAt` = ?,`readAt` = ?,`replyTo` = ?,`replyDueAt` = ?,`sourceType` = ?,`title` = ?,`envelope` = ? WHERE `id` = ?"

      // Positions 1 to 12 bind exactly as in the insert adapter. Any column added to one adapter
      // must be added to the other in the same position.
      protected override fun bind(statement: SQLiteStatement, entity: LetterEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.author)
        statement.bindText(4, entity.content)
        statement.bindLong(5, entity.createdAt)
        val _tmpDeliverAt: Long? = entity.deliverAt
        if (_tmpDeliverAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDeliverAt)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpReadAt)
        }
        val _tmpReplyTo: Long? = entity.replyTo
        if (_tmpReplyTo == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReplyTo)
        }
        val _tmpReplyDueAt: Long? = entity.replyDueAt
        if (_tmpReplyDueAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpReplyDueAt)
        }
        statement.bindText(10, entity.sourceType)
        statement.bindText(11, entity.title)
        val _tmpEnvelope: String? = entity.envelope
        if (_tmpEnvelope == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpEnvelope)
        }
        // Parameter 13 is the WHERE key. If no row has this id, the update changes nothing, and
        // this statement raises no error for that.
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * Runs as a write transaction (not read-only, in a transaction) and returns the rowid of the new
   * row. When id is 0, that rowid is the key SQLite assigned.
   */
  public override suspend fun insert(letter: LetterEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLetterEntity.insertAndReturnId(_connection, letter)
  }

  /**
   * Every item is inserted inside one transaction. If any item aborts on a duplicate id, the
   * exception leaves the transaction, and rows already inserted by this call are rolled back with
   * it. An empty list writes nothing.
   */
  public override suspend fun insertAll(items: List<LetterEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLetterEntity.insert(_connection, items)
  }

  /**
   * handle counts the rows it changed, but that count is dropped here, so an entity whose id is
   * not in the table passes silently.
   */
  public override suspend fun update(letter: LetterEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLetterEntity.handle(_connection, letter)
  }

  /**
   * Returns the newest letter for the companion whose sourceType is 'instant', author is 'me' and
   * deliverAt is NULL, or null if none exists. Ties on createdAt go to the larger id. For example,
   * rows (createdAt 100, id 3) and (createdAt 100, id 4) return id 4.
   */
  public override suspend fun instantDraft(companionId: Long): LetterEntity? {
    val _sql: String = "SELECT * FROM letters WHERE companionId = ? AND sourceType = 'instant' AND author = 'me' AND deliverAt IS NULL ORDER BY createdAt DESC, id DESC LIMIT 1"
    // The flags request a read-only connection without a transaction. Each read method below does
    // the same.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding, a column lookup or a row read
      // throws.
      try {
        var _argIndex: Int = 1
        // The query has a single placeholder, so companionId goes to position 1.
        _stmt.bindLong(_argIndex, companionId)
        // Columns are found by name in the SELECT * result, so this code works whatever the column
        // order in the table. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        val _result: LetterEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The WHERE clause demands deliverAt IS NULL, so every row returned here takes the null
          // branch.
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          // The arguments are positional, so their order must match LetterEntity's constructor
          // parameters exactly.
          _result = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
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
   * Looks in the messages table for the message whose letterId points at this letter. If several
   * do, the one with the lowest id is returned, and null if none does.
   */
  public override suspend fun linkedMessage(letterId: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE letterId = ? ORDER BY id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, letterId)
        // These column names belong to the messages table and are mapped into MessageEntity. That
        // schema differs from the letters columns used everywhere else in this class.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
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
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          // proactive is stored as an integer, and any value other than 0 reads as true. For
          // example, 1 and 2 both give true.
          val _tmpProactive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          // Because the WHERE clause matched on letterId, this value always equals the letterId
          // argument, yet it is still read through the generic null check.
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          // letterRequested is decoded the same way as proactive: nonzero means true.
          val _tmpLetterRequested: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLetterRequested).toInt()
          _tmpLetterRequested = _tmp_1 != 0
          // 22 positional arguments, whose order must follow MessageEntity's constructor.
          _result = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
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
   * Emits the companion's letters newest first, with ties broken by larger id. The Flow watches
   * the whole letters table, so any change to that table, including rows of other companions, runs
   * the query again and emits a fresh list.
   */
  public override fun observeFor(companionId: Long): Flow<List<LetterEntity>> {
    val _sql: String = "SELECT * FROM letters WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    // The false passed here means the query does not run inside a transaction, and
    // arrayOf("letters") names the table whose invalidation triggers a new emission.
    return createFlow(__db, false, arrayOf("letters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        // A companion with no letters yields an empty list, never null.
        val _result: MutableList<LetterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LetterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _item = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
          _result.add(_item)
        }
        // This list becomes the Flow's next value. Each run of the query builds a new list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and ordering as observeFor, but run once and returned directly rather than
   * observed.
   */
  public override suspend fun allFor(companionId: Long): List<LetterEntity> {
    val _sql: String = "SELECT * FROM letters WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        // An unknown companionId returns an empty list.
        val _result: MutableList<LetterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LetterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _item = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the letter with this id, or null while no such row exists, for example after delete. Any
   * write to the letters table triggers another query run, even one touching other rows.
   */
  public override fun observe(id: Long): Flow<LetterEntity?> {
    val _sql: String = "SELECT * FROM letters WHERE id = ?"
    return createFlow(__db, false, arrayOf("letters")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        // id is the primary key, so at most one row can match and a single step is enough.
        val _result: LetterEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _result = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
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
   * One-shot lookup by primary key that returns null for an unknown id. Mapping matches observe.
   */
  public override suspend fun `get`(id: Long): LetterEntity? {
    val _sql: String = "SELECT * FROM letters WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        // As in observe, the result is nullable and built only when step finds the row.
        val _result: LetterEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _result = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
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
   * Returns 'ai' letters that are unread and whose deliverAt lies strictly after now. With now =
   * 1000, a deliverAt of 1000 is excluded and 1001 is included. A NULL deliverAt never compares as
   * greater, so those rows are left out. There is no ORDER BY, so the order of the list is not
   * defined.
   */
  public override suspend fun onTheirWay(now: Long): List<LetterEntity> {
    val _sql: String = "SELECT * FROM letters WHERE author = 'ai' AND readAt IS NULL AND deliverAt > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is compared against deliverAt as a plain Long, so it must use the same time unit as
        // the stored values.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        val _result: MutableList<LetterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LetterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Every returned row satisfied deliverAt > now, so this branch never yields null here.
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          // readAt is NULL in every result of this query, because the WHERE clause requires it.
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _item = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unanswered(): List<LetterEntity> {
    // Across all companions, finds 'retrospective' letters by 'me' that have a deliverAt and that
    // no 'retrospective' letter by 'ai' answers through replyTo. Earliest deliverAt comes first.
    // For example, letter 7 drops out once an ai retrospective row has replyTo 7, but a reply with
    // sourceType 'instant' does not count.
    val _sql: String = "SELECT * FROM letters l WHERE sourceType = 'retrospective' AND author = 'me' AND deliverAt IS NOT NULL AND NOT EXISTS (SELECT 1 FROM letters r WHERE r.replyTo = l.id AND r.sourceType = 'retrospective' AND r.author = 'ai') ORDER BY deliverAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This query has no placeholders, so nothing is bound before the column lookups.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        val _result: MutableList<LetterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LetterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Rows come back only when deliverAt IS NOT NULL, so the null branch is never taken for
          // this column here.
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _item = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<LetterEntity> {
    // Every letter of every companion. There is no ORDER BY, so callers must not rely on the order
    // of the rows.
    val _sql: String = "SELECT * FROM letters"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeliverAt: Int = getColumnIndexOrThrow(_stmt, "deliverAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "replyTo")
        val _columnIndexOfReplyDueAt: Int = getColumnIndexOrThrow(_stmt, "replyDueAt")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfEnvelope: Int = getColumnIndexOrThrow(_stmt, "envelope")
        // An empty table gives an empty list.
        val _result: MutableList<LetterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LetterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeliverAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliverAt)) {
            _tmpDeliverAt = null
          } else {
            _tmpDeliverAt = _stmt.getLong(_columnIndexOfDeliverAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpReplyTo: Long?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getLong(_columnIndexOfReplyTo)
          }
          val _tmpReplyDueAt: Long?
          if (_stmt.isNull(_columnIndexOfReplyDueAt)) {
            _tmpReplyDueAt = null
          } else {
            _tmpReplyDueAt = _stmt.getLong(_columnIndexOfReplyDueAt)
          }
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpEnvelope: String?
          if (_stmt.isNull(_columnIndexOfEnvelope)) {
            _tmpEnvelope = null
          } else {
            _tmpEnvelope = _stmt.getText(_columnIndexOfEnvelope)
          }
          _item = LetterEntity(_tmpId,_tmpCompanionId,_tmpAuthor,_tmpContent,_tmpCreatedAt,_tmpDeliverAt,_tmpReadAt,_tmpReplyTo,_tmpReplyDueAt,_tmpSourceType,_tmpTitle,_tmpEnvelope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets replyTo to NULL on 'instant' letters that point at letterId. 'retrospective' letters with
   * that replyTo are left unchanged.
   */
  public override suspend fun detachReplies(letterId: Long): Unit {
    val _sql: String = "UPDATE letters SET replyTo = NULL WHERE sourceType = 'instant' AND replyTo = ?"
    // Runs as a write transaction, like every UPDATE and DELETE below.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, letterId)
        // A single step runs the UPDATE. The count of changed rows is not read, so zero matches is
        // not an error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets readAt only on an 'ai' letter that is still unread, so the first read time is kept.
   * markRead(5, 200) followed by markRead(5, 300) leaves readAt at 200. Letters by 'me', and ids
   * that do not exist, stay unchanged.
   */
  public override suspend fun markRead(id: Long, at: Long): Unit {
    val _sql: String = "UPDATE letters SET readAt = ? WHERE id = ? AND author = 'ai' AND readAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The placeholder in SET comes first in the SQL, so at is bound to position 1 and id to
        // position 2.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unlink(letterId: Long): Unit {
    // Rewrites every message that points at letterId. It clears letterId, sets role to 'note', and
    // puts the same fixed text into both content and note. Other columns of the message are left
    // as they were.
    val _sql: String = "UPDATE messages SET letterId = NULL, role = 'note', content = '信件已删除', note = '信件已删除' WHERE letterId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, letterId)
        // If no message references the letter, the UPDATE matches nothing and returns normally.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the single row with this id. On its own, this statement leaves replyTo on other
   * letters and letterId on messages pointing at the removed id. In this class, detachReplies and
   * unlink are the statements that clear those references.
   */
  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM letters WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Deleting an id that does not exist changes nothing and raises no error. Observers of the
        // letters table are still notified of the write.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all of the companion's letters in one statement. Messages linked to those letters are
   * not changed here.
   */
  public override suspend fun deleteFor(companionId: Long): Unit {
    val _sql: String = "DELETE FROM letters WHERE companionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the letters table for every companion. Flows from observe and observeFor then emit
   * null and empty lists.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM letters"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed: every field maps directly to an INTEGER or TEXT column, and
   * booleans in MessageEntity are decoded inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
