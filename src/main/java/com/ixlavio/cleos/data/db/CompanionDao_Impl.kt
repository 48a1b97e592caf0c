/*
 * Moves companion records between the `companions` table and CompanionEntity objects through
 * Room's connection-based API. Writes use two adapters built once in init: an insert adapter that
 * binds 38 columns by position, and an update adapter that binds the same 38 plus the id again for
 * its WHERE clause. Reads (observeAll, all, get) prepare a SELECT, look up each column's index by
 * name, step through the rows and rebuild entities. Booleans are stored as 0/1 integers, and
 * nullable columns are checked with isNull before they are read. Suspending calls run their block
 * through performSuspending on the shared RoomDatabase, while observeAll wraps its query in a Flow
 * that re-runs whenever the companions table changes.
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
 * Implements CompanionDao over a single RoomDatabase and keeps no cached rows. Every read
 * therefore goes to the database, and every write is seen by later reads and by observeAll's flow.
 * The suppressions only silence compiler warnings about the underscore-prefixed local names and
 * unchecked casts; they change no behaviour.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class CompanionDao_Impl(
  __db: RoomDatabase,
) : CompanionDao {
  /**
   * The database handed in at construction. Each method passes it to performSuspending or
   * createFlow, and those supply the connection its statements are prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and shared by insert and insertAll, so both write rows with the same SQL
   * text and the same column binding.
   */
  private val __insertAdapterOfCompanionEntity: EntityInsertAdapter<CompanionEntity>

  /**
   * Used only by update. Its bind order must match the SET list and then the trailing WHERE
   * parameter.
   */
  private val __updateAdapterOfCompanionEntity: EntityDeleteOrUpdateAdapter<CompanionEntity>
  /**
   * Both adapters are created here so their SQL strings and bind functions exist before any DAO
   * call. Building them runs no SQL; a statement is prepared only when a method hands an adapter a
   * connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCompanionEntity = object : EntityInsertAdapter<CompanionEntity>() {
      // The 38 columns are listed in the same order as the bind indexes below. nullif(?, 0) turns
      // an id of 0 into NULL, which lets SQLite pick the row id. So binding 0 stores a newly
      // chosen id such as 12, while binding 7 stores exactly 7. OR ABORT makes a constraint
      // violation, such as an id that already exists, fail the statement and throw instead of
      // replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `companions` (`id`,`name`,`persona`,`apiBaseUrl`,`apiModel`,`avatar`,`userAvatar`,`avatarEmoji`,`knownSince`,`createdAt`,`lastLetterTry`,`deepThinking`,`replyWaitSeconds`,`messageStyle`,`followUpEnabled`,`followUpDelaySeconds`,`freeTopicEnabled`,`incomingCallsEnabled`,`incomingCallIntervalMinutes`,`incomingCallDailyMax`,`incomingCallMode`,`instantLetterMode`,`freeTopicLevel`,`freeTopicQuietOn`,`freeTopicQuietStart`,`freeTopicQuietEnd`,`feedVisitEnabled`,`feedVisitLevel`,`feedVisitPosts`,`feedVisitNews`,`feedVisitQuietOn`,`feedVisitQuietStart`,`feedVisitQuietEnd`,`proactive`,`spokenModelOn`,`spokenApiBaseUrl`,`spokenApiModel`,`voiceChoices`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds by position, 1 through 38, following the column list in createQuery. Inserting or
      // reordering a column means renumbering every later index here, in the update adapter's
      // bind, and in all three readers.
      protected override fun bind(statement: SQLiteStatement, entity: CompanionEntity) {
        // id is bound unchanged; the 0-to-NULL conversion happens in the SQL, not here. This
        // function never writes a value back into the entity.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.persona)
        statement.bindText(4, entity.apiBaseUrl)
        statement.bindText(5, entity.apiModel)
        // Absent nullable fields are bound as SQL NULL, not as an empty string or 0. That lets the
        // readers' isNull checks turn them back into null.
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAvatar)
        }
        val _tmpUserAvatar: String? = entity.userAvatar
        if (_tmpUserAvatar == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUserAvatar)
        }
        val _tmpAvatarEmoji: String? = entity.avatarEmoji
        if (_tmpAvatarEmoji == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAvatarEmoji)
        }
        // knownSince and lastLetterTry are nullable Longs, and a NULL stored here reads back as
        // null. createdAt at index 10 is always bound as a number.
        val _tmpKnownSince: Long? = entity.knownSince
        if (_tmpKnownSince == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpKnownSince)
        }
        // createdAt is required, and the readers sort their lists by it, so this value decides
        // where the companion appears in observeAll and all.
        statement.bindLong(10, entity.createdAt)
        val _tmpLastLetterTry: Long? = entity.lastLetterTry
        if (_tmpLastLetterTry == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastLetterTry)
        }
        // Booleans are stored as integers: true binds 1 and false binds 0. The readers treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.deepThinking) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // Int settings are widened to Long for binding, and the readers narrow them back with
        // toInt.
        statement.bindLong(13, entity.replyWaitSeconds.toLong())
        statement.bindText(14, entity.messageStyle)
        val _tmp_1: Int = if (entity.followUpEnabled) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.followUpDelaySeconds.toLong())
        val _tmp_2: Int = if (entity.freeTopicEnabled) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.incomingCallsEnabled) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        statement.bindLong(19, entity.incomingCallIntervalMinutes.toLong())
        statement.bindLong(20, entity.incomingCallDailyMax.toLong())
        // Mode and style fields are stored as their text unchanged. This class applies no check on
        // which values are allowed.
        statement.bindText(21, entity.incomingCallMode)
        statement.bindText(22, entity.instantLetterMode)
        statement.bindLong(23, entity.freeTopicLevel.toLong())
        val _tmp_4: Int = if (entity.freeTopicQuietOn) 1 else 0
        statement.bindLong(24, _tmp_4.toLong())
        // Quiet start and end are two separate integer columns. This class stores whatever numbers
        // the entity holds and imposes no range or ordering between them.
        statement.bindLong(25, entity.freeTopicQuietStart.toLong())
        statement.bindLong(26, entity.freeTopicQuietEnd.toLong())
        val _tmp_5: Int = if (entity.feedVisitEnabled) 1 else 0
        statement.bindLong(27, _tmp_5.toLong())
        statement.bindLong(28, entity.feedVisitLevel.toLong())
        val _tmp_6: Int = if (entity.feedVisitPosts) 1 else 0
        statement.bindLong(29, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.feedVisitNews) 1 else 0
        statement.bindLong(30, _tmp_7.toLong())
        val _tmp_8: Int = if (entity.feedVisitQuietOn) 1 else 0
        statement.bindLong(31, _tmp_8.toLong())
        statement.bindLong(32, entity.feedVisitQuietStart.toLong())
        statement.bindLong(33, entity.feedVisitQuietEnd.toLong())
        val _tmp_9: Int = if (entity.proactive) 1 else 0
        statement.bindLong(34, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.spokenModelOn) 1 else 0
        statement.bindLong(35, _tmp_10.toLong())
        // The last three columns are non-null text. The statement has exactly 38 placeholders, so
        // index 38 is the final one bound.
        statement.bindText(36, entity.spokenApiBaseUrl)
        statement.bindText(37, entity.spokenApiModel)
        statement.bindText(38, entity.voiceChoices)
      }
    }
    // EntityDeleteOrUpdateAdapter's handle runs this statement once for the entity it is given.
    this.__updateAdapterOfCompanionEntity = object : EntityDeleteOrUpdateAdapter<CompanionEntity>() {
      // The SET list repeats the insert's 38 columns, and a 39th placeholder selects the row by
      // id. An id that matches no row changes nothing and raises no error. OR ABORT makes a
      // constraint violation throw.
      protected override fun createQuery(): String = "UPDATE OR ABORT `companions` SET `id` = ?,`name` = ?,`persona` = ?,`apiBaseUrl` = ?,`apiModel` = ?,`avatar` = ?,`userAvatar` = ?,`avatarEmoji` = ?,`knownSince` = ?,`createdAt` = ?,`lastLetterTry` = ?,`deepThinking` = ?,`replyWaitSeconds` = ?,`messageStyle` = ?,`followUpEnabled` = ?,`followUpDelaySeconds` = ?,`freeTopicEnabled` = ?,`incomingCallsEnabled` = ?,`incomingCallIntervalMinutes` = ?,`incomingCallDailyMax` = ?,`incomingCallMode` = ?,`instantLetterMode` = ?,`freeTopicLevel` = ?,`freeTopicQuietOn` = ?,`freeTopicQuietStart` = ?,`freeTopicQuietEnd` = ?,`feedVisitEnabled` = ?,`feedVisitLevel` = ?,`feedVisitPosts` = ?,`feedVisitNews` = ?,`feedVisitQuietOn` = ?,`feedVisitQuietStart` = ?,`feedVisitQuietEnd` = ?,`proactive` = ?,`spokenModelOn` = ?,`spokenApiBaseUrl` = ?,`spokenApiModel` = ?,`voiceChoices` = ? WHERE `id` = ?"

      // Indexes 1 to 38 are bound exactly as in the insert adapter, so the two bind functions must
      // be edited together whenever the column list changes.
      protected override fun bind(statement: SQLiteStatement, entity: CompanionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.persona)
        statement.bindText(4, entity.apiBaseUrl)
        statement.bindText(5, entity.apiModel)
        // Every column is overwritten on update. A null avatar therefore clears the stored value
        // to NULL rather than keeping the old one, and the same holds for the other nullable
        // fields.
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAvatar)
        }
        val _tmpUserAvatar: String? = entity.userAvatar
        if (_tmpUserAvatar == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUserAvatar)
        }
        val _tmpAvatarEmoji: String? = entity.avatarEmoji
        if (_tmpAvatarEmoji == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAvatarEmoji)
        }
        val _tmpKnownSince: Long? = entity.knownSince
        if (_tmpKnownSince == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpKnownSince)
        }
        statement.bindLong(10, entity.createdAt)
        val _tmpLastLetterTry: Long? = entity.lastLetterTry
        if (_tmpLastLetterTry == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastLetterTry)
        }
        val _tmp: Int = if (entity.deepThinking) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.replyWaitSeconds.toLong())
        statement.bindText(14, entity.messageStyle)
        val _tmp_1: Int = if (entity.followUpEnabled) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.followUpDelaySeconds.toLong())
        val _tmp_2: Int = if (entity.freeTopicEnabled) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.incomingCallsEnabled) 1 else 0
        statement.bindLong(18, _tmp_3.toLong())
        statement.bindLong(19, entity.incomingCallIntervalMinutes.toLong())
        statement.bindLong(20, entity.incomingCallDailyMax.toLong())
        statement.bindText(21, entity.incomingCallMode)
        statement.bindText(22, entity.instantLetterMode)
        statement.bindLong(23, entity.freeTopicLevel.toLong())
        val _tmp_4: Int = if (entity.freeTopicQuietOn) 1 else 0
        statement.bindLong(24, _tmp_4.toLong())
        statement.bindLong(25, entity.freeTopicQuietStart.toLong())
        statement.bindLong(26, entity.freeTopicQuietEnd.toLong())
        val _tmp_5: Int = if (entity.feedVisitEnabled) 1 else 0
        statement.bindLong(27, _tmp_5.toLong())
        statement.bindLong(28, entity.feedVisitLevel.toLong())
        val _tmp_6: Int = if (entity.feedVisitPosts) 1 else 0
        statement.bindLong(29, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.feedVisitNews) 1 else 0
        statement.bindLong(30, _tmp_7.toLong())
        val _tmp_8: Int = if (entity.feedVisitQuietOn) 1 else 0
        statement.bindLong(31, _tmp_8.toLong())
        statement.bindLong(32, entity.feedVisitQuietStart.toLong())
        statement.bindLong(33, entity.feedVisitQuietEnd.toLong())
        val _tmp_9: Int = if (entity.proactive) 1 else 0
        statement.bindLong(34, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.spokenModelOn) 1 else 0
        statement.bindLong(35, _tmp_10.toLong())
        statement.bindText(36, entity.spokenApiBaseUrl)
        statement.bindText(37, entity.spokenApiModel)
        statement.bindText(38, entity.voiceChoices)
        // Index 39 is the WHERE id = ? parameter and gets the same id bound at index 1. An update
        // thus rewrites the row the id names and leaves its id unchanged.
        statement.bindLong(39, entity.id)
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. insertAndReturnId returns the id of the
   * inserted row, which for an entity with id 0 is the value SQLite chose. Callers who need that
   * id must take it from this return value, because the bind step does not write it into the
   * entity.
   */
  public override suspend fun insert(companion: CompanionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCompanionEntity.insertAndReturnId(_connection, companion)
    _result
  }

  /**
   * Inserts all items in one transaction, in list order. If any row fails, for example on an id
   * that already exists, the exception propagates and the transaction rolls back, so none of that
   * call's rows are kept. An empty list inserts nothing. The assigned ids are not returned.
   */
  public override suspend fun insertAll(items: List<CompanionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompanionEntity.insert(_connection, items)
  }

  /**
   * Also a write inside a transaction. handle runs the UPDATE for one entity, and its affected-row
   * count is discarded, so a missing row is not reported to the caller.
   */
  public override suspend fun update(companion: CompanionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCompanionEntity.handle(_connection, companion)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time the companions table is
   * invalidated, emitting a fresh list each time. The false argument runs the block without a
   * transaction. The table-name array is what invalidation tracking watches, so a query that read
   * other tables would need them listed there too.
   */
  public override fun observeAll(): Flow<List<CompanionEntity>> {
    // Rows are ordered by createdAt, with id breaking ties. For example, rows (id 3, createdAt
    // 100), (id 2, createdAt 100) and (id 1, createdAt 200) come out as 2, 3, 1.
    val _sql: String = "SELECT * FROM companions ORDER BY createdAt, id"
    return createFlow(__db, false, arrayOf("companions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run rather than assumed from position, so
        // SELECT * still maps correctly if the table's column order differs from the entity's. A
        // column missing from the result throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "apiBaseUrl")
        val _columnIndexOfApiModel: Int = getColumnIndexOrThrow(_stmt, "apiModel")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _columnIndexOfKnownSince: Int = getColumnIndexOrThrow(_stmt, "knownSince")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastLetterTry: Int = getColumnIndexOrThrow(_stmt, "lastLetterTry")
        val _columnIndexOfDeepThinking: Int = getColumnIndexOrThrow(_stmt, "deepThinking")
        val _columnIndexOfReplyWaitSeconds: Int = getColumnIndexOrThrow(_stmt, "replyWaitSeconds")
        val _columnIndexOfMessageStyle: Int = getColumnIndexOrThrow(_stmt, "messageStyle")
        val _columnIndexOfFollowUpEnabled: Int = getColumnIndexOrThrow(_stmt, "followUpEnabled")
        val _columnIndexOfFollowUpDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "followUpDelaySeconds")
        val _columnIndexOfFreeTopicEnabled: Int = getColumnIndexOrThrow(_stmt, "freeTopicEnabled")
        val _columnIndexOfIncomingCallsEnabled: Int = getColumnIndexOrThrow(_stmt, "incomingCallsEnabled")
        val _columnIndexOfIncomingCallIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "incomingCallIntervalMinutes")
        val _columnIndexOfIncomingCallDailyMax: Int = getColumnIndexOrThrow(_stmt, "incomingCallDailyMax")
        val _columnIndexOfIncomingCallMode: Int = getColumnIndexOrThrow(_stmt, "incomingCallMode")
        val _columnIndexOfInstantLetterMode: Int = getColumnIndexOrThrow(_stmt, "instantLetterMode")
        val _columnIndexOfFreeTopicLevel: Int = getColumnIndexOrThrow(_stmt, "freeTopicLevel")
        val _columnIndexOfFreeTopicQuietOn: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietOn")
        val _columnIndexOfFreeTopicQuietStart: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietStart")
        val _columnIndexOfFreeTopicQuietEnd: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietEnd")
        val _columnIndexOfFeedVisitEnabled: Int = getColumnIndexOrThrow(_stmt, "feedVisitEnabled")
        val _columnIndexOfFeedVisitLevel: Int = getColumnIndexOrThrow(_stmt, "feedVisitLevel")
        val _columnIndexOfFeedVisitPosts: Int = getColumnIndexOrThrow(_stmt, "feedVisitPosts")
        val _columnIndexOfFeedVisitNews: Int = getColumnIndexOrThrow(_stmt, "feedVisitNews")
        val _columnIndexOfFeedVisitQuietOn: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietOn")
        val _columnIndexOfFeedVisitQuietStart: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietStart")
        val _columnIndexOfFeedVisitQuietEnd: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietEnd")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfSpokenModelOn: Int = getColumnIndexOrThrow(_stmt, "spokenModelOn")
        val _columnIndexOfSpokenApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "spokenApiBaseUrl")
        val _columnIndexOfSpokenApiModel: Int = getColumnIndexOrThrow(_stmt, "spokenApiModel")
        val _columnIndexOfVoiceChoices: Int = getColumnIndexOrThrow(_stmt, "voiceChoices")
        // An empty table yields an empty list, never null.
        val _result: MutableList<CompanionEntity> = mutableListOf()
        // step advances one row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: CompanionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPersona: String
          _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          val _tmpApiBaseUrl: String
          _tmpApiBaseUrl = _stmt.getText(_columnIndexOfApiBaseUrl)
          val _tmpApiModel: String
          _tmpApiModel = _stmt.getText(_columnIndexOfApiModel)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpUserAvatar: String?
          if (_stmt.isNull(_columnIndexOfUserAvatar)) {
            _tmpUserAvatar = null
          } else {
            _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          val _tmpKnownSince: Long?
          if (_stmt.isNull(_columnIndexOfKnownSince)) {
            _tmpKnownSince = null
          } else {
            _tmpKnownSince = _stmt.getLong(_columnIndexOfKnownSince)
          }
          val _tmpCreatedAt: Long
          // createdAt is read without a null check, since every write in this class binds it with
          // bindLong.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastLetterTry: Long?
          if (_stmt.isNull(_columnIndexOfLastLetterTry)) {
            _tmpLastLetterTry = null
          } else {
            _tmpLastLetterTry = _stmt.getLong(_columnIndexOfLastLetterTry)
          }
          val _tmpDeepThinking: Boolean
          val _tmp: Int
          // A boolean column is read as a number and compared with zero: 0 gives false, while 1 or
          // any other nonzero value, such as 2, gives true.
          _tmp = _stmt.getLong(_columnIndexOfDeepThinking).toInt()
          _tmpDeepThinking = _tmp != 0
          val _tmpReplyWaitSeconds: Int
          // Int fields are read as Long and narrowed with toInt, which keeps the low 32 bits.
          // Values written through this class start out as Int, so they read back unchanged.
          _tmpReplyWaitSeconds = _stmt.getLong(_columnIndexOfReplyWaitSeconds).toInt()
          val _tmpMessageStyle: String
          _tmpMessageStyle = _stmt.getText(_columnIndexOfMessageStyle)
          val _tmpFollowUpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFollowUpEnabled).toInt()
          _tmpFollowUpEnabled = _tmp_1 != 0
          val _tmpFollowUpDelaySeconds: Int
          _tmpFollowUpDelaySeconds = _stmt.getLong(_columnIndexOfFollowUpDelaySeconds).toInt()
          val _tmpFreeTopicEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFreeTopicEnabled).toInt()
          _tmpFreeTopicEnabled = _tmp_2 != 0
          val _tmpIncomingCallsEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIncomingCallsEnabled).toInt()
          _tmpIncomingCallsEnabled = _tmp_3 != 0
          val _tmpIncomingCallIntervalMinutes: Int
          _tmpIncomingCallIntervalMinutes = _stmt.getLong(_columnIndexOfIncomingCallIntervalMinutes).toInt()
          val _tmpIncomingCallDailyMax: Int
          _tmpIncomingCallDailyMax = _stmt.getLong(_columnIndexOfIncomingCallDailyMax).toInt()
          val _tmpIncomingCallMode: String
          // Text modes come back exactly as stored; no conversion or default is applied.
          _tmpIncomingCallMode = _stmt.getText(_columnIndexOfIncomingCallMode)
          val _tmpInstantLetterMode: String
          _tmpInstantLetterMode = _stmt.getText(_columnIndexOfInstantLetterMode)
          val _tmpFreeTopicLevel: Int
          _tmpFreeTopicLevel = _stmt.getLong(_columnIndexOfFreeTopicLevel).toInt()
          val _tmpFreeTopicQuietOn: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfFreeTopicQuietOn).toInt()
          _tmpFreeTopicQuietOn = _tmp_4 != 0
          val _tmpFreeTopicQuietStart: Int
          _tmpFreeTopicQuietStart = _stmt.getLong(_columnIndexOfFreeTopicQuietStart).toInt()
          val _tmpFreeTopicQuietEnd: Int
          _tmpFreeTopicQuietEnd = _stmt.getLong(_columnIndexOfFreeTopicQuietEnd).toInt()
          val _tmpFeedVisitEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfFeedVisitEnabled).toInt()
          _tmpFeedVisitEnabled = _tmp_5 != 0
          val _tmpFeedVisitLevel: Int
          _tmpFeedVisitLevel = _stmt.getLong(_columnIndexOfFeedVisitLevel).toInt()
          val _tmpFeedVisitPosts: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfFeedVisitPosts).toInt()
          _tmpFeedVisitPosts = _tmp_6 != 0
          val _tmpFeedVisitNews: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfFeedVisitNews).toInt()
          _tmpFeedVisitNews = _tmp_7 != 0
          val _tmpFeedVisitQuietOn: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfFeedVisitQuietOn).toInt()
          _tmpFeedVisitQuietOn = _tmp_8 != 0
          val _tmpFeedVisitQuietStart: Int
          _tmpFeedVisitQuietStart = _stmt.getLong(_columnIndexOfFeedVisitQuietStart).toInt()
          val _tmpFeedVisitQuietEnd: Int
          _tmpFeedVisitQuietEnd = _stmt.getLong(_columnIndexOfFeedVisitQuietEnd).toInt()
          val _tmpProactive: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp_9 != 0
          val _tmpSpokenModelOn: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfSpokenModelOn).toInt()
          _tmpSpokenModelOn = _tmp_10 != 0
          val _tmpSpokenApiBaseUrl: String
          _tmpSpokenApiBaseUrl = _stmt.getText(_columnIndexOfSpokenApiBaseUrl)
          val _tmpSpokenApiModel: String
          _tmpSpokenApiModel = _stmt.getText(_columnIndexOfSpokenApiModel)
          val _tmpVoiceChoices: String
          _tmpVoiceChoices = _stmt.getText(_columnIndexOfVoiceChoices)
          // Arguments are passed by position, so their order must match CompanionEntity's
          // constructor parameters. That order is also the bind order used by both adapters.
          _item = CompanionEntity(_tmpId,_tmpName,_tmpPersona,_tmpApiBaseUrl,_tmpApiModel,_tmpAvatar,_tmpUserAvatar,_tmpAvatarEmoji,_tmpKnownSince,_tmpCreatedAt,_tmpLastLetterTry,_tmpDeepThinking,_tmpReplyWaitSeconds,_tmpMessageStyle,_tmpFollowUpEnabled,_tmpFollowUpDelaySeconds,_tmpFreeTopicEnabled,_tmpIncomingCallsEnabled,_tmpIncomingCallIntervalMinutes,_tmpIncomingCallDailyMax,_tmpIncomingCallMode,_tmpInstantLetterMode,_tmpFreeTopicLevel,_tmpFreeTopicQuietOn,_tmpFreeTopicQuietStart,_tmpFreeTopicQuietEnd,_tmpFeedVisitEnabled,_tmpFeedVisitLevel,_tmpFeedVisitPosts,_tmpFeedVisitNews,_tmpFeedVisitQuietOn,_tmpFeedVisitQuietStart,_tmpFeedVisitQuietEnd,_tmpProactive,_tmpSpokenModelOn,_tmpSpokenApiBaseUrl,_tmpSpokenApiModel,_tmpVoiceChoices)
          _result.add(_item)
        }
        // This list is the block's result, and the flow emits it for each run.
        _result
      } finally {
        // The close runs at the end of every run of the flow's block, whether it returns normally
        // after the last row or throws partway.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as observeAll, but as a one-shot read. The true argument marks the
   * work read-only, and false runs it without a transaction. The returned list is a snapshot, so
   * later changes to the table are not reflected in it.
   */
  public override suspend fun all(): List<CompanionEntity> {
    val _sql: String = "SELECT * FROM companions ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup and the per-row conversions follow the same rules as in observeAll. Any
        // change to the entity mapping must be made in all three readers.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "apiBaseUrl")
        val _columnIndexOfApiModel: Int = getColumnIndexOrThrow(_stmt, "apiModel")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _columnIndexOfKnownSince: Int = getColumnIndexOrThrow(_stmt, "knownSince")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastLetterTry: Int = getColumnIndexOrThrow(_stmt, "lastLetterTry")
        val _columnIndexOfDeepThinking: Int = getColumnIndexOrThrow(_stmt, "deepThinking")
        val _columnIndexOfReplyWaitSeconds: Int = getColumnIndexOrThrow(_stmt, "replyWaitSeconds")
        val _columnIndexOfMessageStyle: Int = getColumnIndexOrThrow(_stmt, "messageStyle")
        val _columnIndexOfFollowUpEnabled: Int = getColumnIndexOrThrow(_stmt, "followUpEnabled")
        val _columnIndexOfFollowUpDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "followUpDelaySeconds")
        val _columnIndexOfFreeTopicEnabled: Int = getColumnIndexOrThrow(_stmt, "freeTopicEnabled")
        val _columnIndexOfIncomingCallsEnabled: Int = getColumnIndexOrThrow(_stmt, "incomingCallsEnabled")
        val _columnIndexOfIncomingCallIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "incomingCallIntervalMinutes")
        val _columnIndexOfIncomingCallDailyMax: Int = getColumnIndexOrThrow(_stmt, "incomingCallDailyMax")
        val _columnIndexOfIncomingCallMode: Int = getColumnIndexOrThrow(_stmt, "incomingCallMode")
        val _columnIndexOfInstantLetterMode: Int = getColumnIndexOrThrow(_stmt, "instantLetterMode")
        val _columnIndexOfFreeTopicLevel: Int = getColumnIndexOrThrow(_stmt, "freeTopicLevel")
        val _columnIndexOfFreeTopicQuietOn: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietOn")
        val _columnIndexOfFreeTopicQuietStart: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietStart")
        val _columnIndexOfFreeTopicQuietEnd: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietEnd")
        val _columnIndexOfFeedVisitEnabled: Int = getColumnIndexOrThrow(_stmt, "feedVisitEnabled")
        val _columnIndexOfFeedVisitLevel: Int = getColumnIndexOrThrow(_stmt, "feedVisitLevel")
        val _columnIndexOfFeedVisitPosts: Int = getColumnIndexOrThrow(_stmt, "feedVisitPosts")
        val _columnIndexOfFeedVisitNews: Int = getColumnIndexOrThrow(_stmt, "feedVisitNews")
        val _columnIndexOfFeedVisitQuietOn: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietOn")
        val _columnIndexOfFeedVisitQuietStart: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietStart")
        val _columnIndexOfFeedVisitQuietEnd: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietEnd")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfSpokenModelOn: Int = getColumnIndexOrThrow(_stmt, "spokenModelOn")
        val _columnIndexOfSpokenApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "spokenApiBaseUrl")
        val _columnIndexOfSpokenApiModel: Int = getColumnIndexOrThrow(_stmt, "spokenApiModel")
        val _columnIndexOfVoiceChoices: Int = getColumnIndexOrThrow(_stmt, "voiceChoices")
        val _result: MutableList<CompanionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompanionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPersona: String
          _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          val _tmpApiBaseUrl: String
          _tmpApiBaseUrl = _stmt.getText(_columnIndexOfApiBaseUrl)
          val _tmpApiModel: String
          _tmpApiModel = _stmt.getText(_columnIndexOfApiModel)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpUserAvatar: String?
          if (_stmt.isNull(_columnIndexOfUserAvatar)) {
            _tmpUserAvatar = null
          } else {
            _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          val _tmpKnownSince: Long?
          if (_stmt.isNull(_columnIndexOfKnownSince)) {
            _tmpKnownSince = null
          } else {
            _tmpKnownSince = _stmt.getLong(_columnIndexOfKnownSince)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastLetterTry: Long?
          if (_stmt.isNull(_columnIndexOfLastLetterTry)) {
            _tmpLastLetterTry = null
          } else {
            _tmpLastLetterTry = _stmt.getLong(_columnIndexOfLastLetterTry)
          }
          val _tmpDeepThinking: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeepThinking).toInt()
          _tmpDeepThinking = _tmp != 0
          val _tmpReplyWaitSeconds: Int
          _tmpReplyWaitSeconds = _stmt.getLong(_columnIndexOfReplyWaitSeconds).toInt()
          val _tmpMessageStyle: String
          _tmpMessageStyle = _stmt.getText(_columnIndexOfMessageStyle)
          val _tmpFollowUpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFollowUpEnabled).toInt()
          _tmpFollowUpEnabled = _tmp_1 != 0
          val _tmpFollowUpDelaySeconds: Int
          _tmpFollowUpDelaySeconds = _stmt.getLong(_columnIndexOfFollowUpDelaySeconds).toInt()
          val _tmpFreeTopicEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFreeTopicEnabled).toInt()
          _tmpFreeTopicEnabled = _tmp_2 != 0
          val _tmpIncomingCallsEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIncomingCallsEnabled).toInt()
          _tmpIncomingCallsEnabled = _tmp_3 != 0
          val _tmpIncomingCallIntervalMinutes: Int
          _tmpIncomingCallIntervalMinutes = _stmt.getLong(_columnIndexOfIncomingCallIntervalMinutes).toInt()
          val _tmpIncomingCallDailyMax: Int
          _tmpIncomingCallDailyMax = _stmt.getLong(_columnIndexOfIncomingCallDailyMax).toInt()
          val _tmpIncomingCallMode: String
          _tmpIncomingCallMode = _stmt.getText(_columnIndexOfIncomingCallMode)
          val _tmpInstantLetterMode: String
          _tmpInstantLetterMode = _stmt.getText(_columnIndexOfInstantLetterMode)
          val _tmpFreeTopicLevel: Int
          _tmpFreeTopicLevel = _stmt.getLong(_columnIndexOfFreeTopicLevel).toInt()
          val _tmpFreeTopicQuietOn: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfFreeTopicQuietOn).toInt()
          _tmpFreeTopicQuietOn = _tmp_4 != 0
          val _tmpFreeTopicQuietStart: Int
          _tmpFreeTopicQuietStart = _stmt.getLong(_columnIndexOfFreeTopicQuietStart).toInt()
          val _tmpFreeTopicQuietEnd: Int
          _tmpFreeTopicQuietEnd = _stmt.getLong(_columnIndexOfFreeTopicQuietEnd).toInt()
          val _tmpFeedVisitEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfFeedVisitEnabled).toInt()
          _tmpFeedVisitEnabled = _tmp_5 != 0
          val _tmpFeedVisitLevel: Int
          _tmpFeedVisitLevel = _stmt.getLong(_columnIndexOfFeedVisitLevel).toInt()
          val _tmpFeedVisitPosts: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfFeedVisitPosts).toInt()
          _tmpFeedVisitPosts = _tmp_6 != 0
          val _tmpFeedVisitNews: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfFeedVisitNews).toInt()
          _tmpFeedVisitNews = _tmp_7 != 0
          val _tmpFeedVisitQuietOn: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfFeedVisitQuietOn).toInt()
          _tmpFeedVisitQuietOn = _tmp_8 != 0
          val _tmpFeedVisitQuietStart: Int
          _tmpFeedVisitQuietStart = _stmt.getLong(_columnIndexOfFeedVisitQuietStart).toInt()
          val _tmpFeedVisitQuietEnd: Int
          _tmpFeedVisitQuietEnd = _stmt.getLong(_columnIndexOfFeedVisitQuietEnd).toInt()
          val _tmpProactive: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp_9 != 0
          val _tmpSpokenModelOn: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfSpokenModelOn).toInt()
          _tmpSpokenModelOn = _tmp_10 != 0
          val _tmpSpokenApiBaseUrl: String
          _tmpSpokenApiBaseUrl = _stmt.getText(_columnIndexOfSpokenApiBaseUrl)
          val _tmpSpokenApiModel: String
          _tmpSpokenApiModel = _stmt.getText(_columnIndexOfSpokenApiModel)
          val _tmpVoiceChoices: String
          _tmpVoiceChoices = _stmt.getText(_columnIndexOfVoiceChoices)
          // Builds each entity in the same positional order as observeAll, so the two copies must
          // be kept in step.
          _item = CompanionEntity(_tmpId,_tmpName,_tmpPersona,_tmpApiBaseUrl,_tmpApiModel,_tmpAvatar,_tmpUserAvatar,_tmpAvatarEmoji,_tmpKnownSince,_tmpCreatedAt,_tmpLastLetterTry,_tmpDeepThinking,_tmpReplyWaitSeconds,_tmpMessageStyle,_tmpFollowUpEnabled,_tmpFollowUpDelaySeconds,_tmpFreeTopicEnabled,_tmpIncomingCallsEnabled,_tmpIncomingCallIntervalMinutes,_tmpIncomingCallDailyMax,_tmpIncomingCallMode,_tmpInstantLetterMode,_tmpFreeTopicLevel,_tmpFreeTopicQuietOn,_tmpFreeTopicQuietStart,_tmpFreeTopicQuietEnd,_tmpFeedVisitEnabled,_tmpFeedVisitLevel,_tmpFeedVisitPosts,_tmpFeedVisitNews,_tmpFeedVisitQuietOn,_tmpFeedVisitQuietStart,_tmpFeedVisitQuietEnd,_tmpProactive,_tmpSpokenModelOn,_tmpSpokenApiBaseUrl,_tmpSpokenApiModel,_tmpVoiceChoices)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed whether mapping succeeds or a column lookup throws.
        _stmt.close()
      }
    }
  }

  /**
   * Reads at most one companion by id, read-only and outside a transaction. Returns null when no
   * row has that id.
   */
  public override suspend fun get(id: Long): CompanionEntity? {
    val _sql: String = "SELECT * FROM companions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter indexes start at 1 for the first placeholder, and id is the only argument.
        var _argIndex: Int = 1
        // The bound id is matched exactly by WHERE id = ?. An id never stored, such as 0 or a
        // negative number, finds no row and get returns null.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPersona: Int = getColumnIndexOrThrow(_stmt, "persona")
        val _columnIndexOfApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "apiBaseUrl")
        val _columnIndexOfApiModel: Int = getColumnIndexOrThrow(_stmt, "apiModel")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfUserAvatar: Int = getColumnIndexOrThrow(_stmt, "userAvatar")
        val _columnIndexOfAvatarEmoji: Int = getColumnIndexOrThrow(_stmt, "avatarEmoji")
        val _columnIndexOfKnownSince: Int = getColumnIndexOrThrow(_stmt, "knownSince")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastLetterTry: Int = getColumnIndexOrThrow(_stmt, "lastLetterTry")
        val _columnIndexOfDeepThinking: Int = getColumnIndexOrThrow(_stmt, "deepThinking")
        val _columnIndexOfReplyWaitSeconds: Int = getColumnIndexOrThrow(_stmt, "replyWaitSeconds")
        val _columnIndexOfMessageStyle: Int = getColumnIndexOrThrow(_stmt, "messageStyle")
        val _columnIndexOfFollowUpEnabled: Int = getColumnIndexOrThrow(_stmt, "followUpEnabled")
        val _columnIndexOfFollowUpDelaySeconds: Int = getColumnIndexOrThrow(_stmt, "followUpDelaySeconds")
        val _columnIndexOfFreeTopicEnabled: Int = getColumnIndexOrThrow(_stmt, "freeTopicEnabled")
        val _columnIndexOfIncomingCallsEnabled: Int = getColumnIndexOrThrow(_stmt, "incomingCallsEnabled")
        val _columnIndexOfIncomingCallIntervalMinutes: Int = getColumnIndexOrThrow(_stmt, "incomingCallIntervalMinutes")
        val _columnIndexOfIncomingCallDailyMax: Int = getColumnIndexOrThrow(_stmt, "incomingCallDailyMax")
        val _columnIndexOfIncomingCallMode: Int = getColumnIndexOrThrow(_stmt, "incomingCallMode")
        val _columnIndexOfInstantLetterMode: Int = getColumnIndexOrThrow(_stmt, "instantLetterMode")
        val _columnIndexOfFreeTopicLevel: Int = getColumnIndexOrThrow(_stmt, "freeTopicLevel")
        val _columnIndexOfFreeTopicQuietOn: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietOn")
        val _columnIndexOfFreeTopicQuietStart: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietStart")
        val _columnIndexOfFreeTopicQuietEnd: Int = getColumnIndexOrThrow(_stmt, "freeTopicQuietEnd")
        val _columnIndexOfFeedVisitEnabled: Int = getColumnIndexOrThrow(_stmt, "feedVisitEnabled")
        val _columnIndexOfFeedVisitLevel: Int = getColumnIndexOrThrow(_stmt, "feedVisitLevel")
        val _columnIndexOfFeedVisitPosts: Int = getColumnIndexOrThrow(_stmt, "feedVisitPosts")
        val _columnIndexOfFeedVisitNews: Int = getColumnIndexOrThrow(_stmt, "feedVisitNews")
        val _columnIndexOfFeedVisitQuietOn: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietOn")
        val _columnIndexOfFeedVisitQuietStart: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietStart")
        val _columnIndexOfFeedVisitQuietEnd: Int = getColumnIndexOrThrow(_stmt, "feedVisitQuietEnd")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfSpokenModelOn: Int = getColumnIndexOrThrow(_stmt, "spokenModelOn")
        val _columnIndexOfSpokenApiBaseUrl: Int = getColumnIndexOrThrow(_stmt, "spokenApiBaseUrl")
        val _columnIndexOfSpokenApiModel: Int = getColumnIndexOrThrow(_stmt, "spokenApiModel")
        val _columnIndexOfVoiceChoices: Int = getColumnIndexOrThrow(_stmt, "voiceChoices")
        val _result: CompanionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPersona: String
          _tmpPersona = _stmt.getText(_columnIndexOfPersona)
          val _tmpApiBaseUrl: String
          _tmpApiBaseUrl = _stmt.getText(_columnIndexOfApiBaseUrl)
          val _tmpApiModel: String
          _tmpApiModel = _stmt.getText(_columnIndexOfApiModel)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpUserAvatar: String?
          if (_stmt.isNull(_columnIndexOfUserAvatar)) {
            _tmpUserAvatar = null
          } else {
            _tmpUserAvatar = _stmt.getText(_columnIndexOfUserAvatar)
          }
          val _tmpAvatarEmoji: String?
          if (_stmt.isNull(_columnIndexOfAvatarEmoji)) {
            _tmpAvatarEmoji = null
          } else {
            _tmpAvatarEmoji = _stmt.getText(_columnIndexOfAvatarEmoji)
          }
          val _tmpKnownSince: Long?
          if (_stmt.isNull(_columnIndexOfKnownSince)) {
            _tmpKnownSince = null
          } else {
            _tmpKnownSince = _stmt.getLong(_columnIndexOfKnownSince)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastLetterTry: Long?
          if (_stmt.isNull(_columnIndexOfLastLetterTry)) {
            _tmpLastLetterTry = null
          } else {
            _tmpLastLetterTry = _stmt.getLong(_columnIndexOfLastLetterTry)
          }
          val _tmpDeepThinking: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeepThinking).toInt()
          _tmpDeepThinking = _tmp != 0
          val _tmpReplyWaitSeconds: Int
          _tmpReplyWaitSeconds = _stmt.getLong(_columnIndexOfReplyWaitSeconds).toInt()
          val _tmpMessageStyle: String
          _tmpMessageStyle = _stmt.getText(_columnIndexOfMessageStyle)
          val _tmpFollowUpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFollowUpEnabled).toInt()
          _tmpFollowUpEnabled = _tmp_1 != 0
          val _tmpFollowUpDelaySeconds: Int
          _tmpFollowUpDelaySeconds = _stmt.getLong(_columnIndexOfFollowUpDelaySeconds).toInt()
          val _tmpFreeTopicEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFreeTopicEnabled).toInt()
          _tmpFreeTopicEnabled = _tmp_2 != 0
          val _tmpIncomingCallsEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIncomingCallsEnabled).toInt()
          _tmpIncomingCallsEnabled = _tmp_3 != 0
          val _tmpIncomingCallIntervalMinutes: Int
          _tmpIncomingCallIntervalMinutes = _stmt.getLong(_columnIndexOfIncomingCallIntervalMinutes).toInt()
          val _tmpIncomingCallDailyMax: Int
          _tmpIncomingCallDailyMax = _stmt.getLong(_columnIndexOfIncomingCallDailyMax).toInt()
          val _tmpIncomingCallMode: String
          _tmpIncomingCallMode = _stmt.getText(_columnIndexOfIncomingCallMode)
          val _tmpInstantLetterMode: String
          _tmpInstantLetterMode = _stmt.getText(_columnIndexOfInstantLetterMode)
          val _tmpFreeTopicLevel: Int
          _tmpFreeTopicLevel = _stmt.getLong(_columnIndexOfFreeTopicLevel).toInt()
          val _tmpFreeTopicQuietOn: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfFreeTopicQuietOn).toInt()
          _tmpFreeTopicQuietOn = _tmp_4 != 0
          val _tmpFreeTopicQuietStart: Int
          _tmpFreeTopicQuietStart = _stmt.getLong(_columnIndexOfFreeTopicQuietStart).toInt()
          val _tmpFreeTopicQuietEnd: Int
          _tmpFreeTopicQuietEnd = _stmt.getLong(_columnIndexOfFreeTopicQuietEnd).toInt()
          val _tmpFeedVisitEnabled: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfFeedVisitEnabled).toInt()
          _tmpFeedVisitEnabled = _tmp_5 != 0
          val _tmpFeedVisitLevel: Int
          _tmpFeedVisitLevel = _stmt.getLong(_columnIndexOfFeedVisitLevel).toInt()
          val _tmpFeedVisitPosts: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfFeedVisitPosts).toInt()
          _tmpFeedVisitPosts = _tmp_6 != 0
          val _tmpFeedVisitNews: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfFeedVisitNews).toInt()
          _tmpFeedVisitNews = _tmp_7 != 0
          val _tmpFeedVisitQuietOn: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfFeedVisitQuietOn).toInt()
          _tmpFeedVisitQuietOn = _tmp_8 != 0
          val _tmpFeedVisitQuietStart: Int
          _tmpFeedVisitQuietStart = _stmt.getLong(_columnIndexOfFeedVisitQuietStart).toInt()
          val _tmpFeedVisitQuietEnd: Int
          _tmpFeedVisitQuietEnd = _stmt.getLong(_columnIndexOfFeedVisitQuietEnd).toInt()
          val _tmpProactive: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp_9 != 0
          val _tmpSpokenModelOn: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfSpokenModelOn).toInt()
          _tmpSpokenModelOn = _tmp_10 != 0
          val _tmpSpokenApiBaseUrl: String
          _tmpSpokenApiBaseUrl = _stmt.getText(_columnIndexOfSpokenApiBaseUrl)
          val _tmpSpokenApiModel: String
          _tmpSpokenApiModel = _stmt.getText(_columnIndexOfSpokenApiModel)
          val _tmpVoiceChoices: String
          _tmpVoiceChoices = _stmt.getText(_columnIndexOfVoiceChoices)
          // Constructor arguments follow the same positional order as in the two list readers.
          _result = CompanionEntity(_tmpId,_tmpName,_tmpPersona,_tmpApiBaseUrl,_tmpApiModel,_tmpAvatar,_tmpUserAvatar,_tmpAvatarEmoji,_tmpKnownSince,_tmpCreatedAt,_tmpLastLetterTry,_tmpDeepThinking,_tmpReplyWaitSeconds,_tmpMessageStyle,_tmpFollowUpEnabled,_tmpFollowUpDelaySeconds,_tmpFreeTopicEnabled,_tmpIncomingCallsEnabled,_tmpIncomingCallIntervalMinutes,_tmpIncomingCallDailyMax,_tmpIncomingCallMode,_tmpInstantLetterMode,_tmpFreeTopicLevel,_tmpFreeTopicQuietOn,_tmpFreeTopicQuietStart,_tmpFreeTopicQuietEnd,_tmpFeedVisitEnabled,_tmpFeedVisitLevel,_tmpFeedVisitPosts,_tmpFeedVisitNews,_tmpFeedVisitQuietOn,_tmpFeedVisitQuietStart,_tmpFeedVisitQuietEnd,_tmpProactive,_tmpSpokenModelOn,_tmpSpokenApiBaseUrl,_tmpSpokenApiModel,_tmpVoiceChoices)
        } else {
          _result = null
        }
        // Either null or the single entity becomes performSuspending's result and therefore get's
        // return value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given id as a write inside a transaction. An id that matches no row
   * deletes nothing and raises no error. After a delete that removes a row, observeAll emits a
   * list without it.
   */
  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM companions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound at index 1 before stepping. The statement has no other parameters.
        _stmt.bindLong(_argIndex, id)
        // One step executes the DELETE. The statement returns no rows, so step's result is not
        // inspected.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    // Removes every row, after which observeAll emits an empty list. Unlike delete, it binds no
    // arguments.
    val _sql: String = "DELETE FROM companions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field maps through the built-in long, text and 0/1
     * integer handling above, so no type converter class is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
