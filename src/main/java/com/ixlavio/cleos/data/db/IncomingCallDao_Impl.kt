/*
 * Implements the IncomingCallDao interface over the Room table incoming_calls, turning rows into
 * IncomingCallEntity values and back. Reads run through performSuspending as read-only; writes run
 * as write transactions; observeOpen wraps the same query as open() in a Flow that re-runs when
 * incoming_calls changes. The statuses 'ringing' and 'connecting' count as open: open and
 * observeOpen list them, pendingRecord counts them, prune keeps them, answered moves only
 * 'connecting' rows on, and transition changes a status only if it still matches. Every query
 * prepares a statement, binds arguments starting at index 1, finds columns by name, steps, and
 * closes the statement in a finally block.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class IncomingCallDao_Impl(
  private val db: RoomDatabase,
) : IncomingCallDao {
  /**
   * Builds and binds the one insert statement used by insert(); the adapter owns the statement's
   * SQL and how each entity field maps to a column.
   */
  private val insertAdapterOfIncomingCallEntity: EntityInsertAdapter<IncomingCallEntity> = object
      : EntityInsertAdapter<IncomingCallEntity>() {
    // OR ABORT makes a constraint conflict throw and undo this statement instead of replacing or
    // skipping the row, so a duplicate insert surfaces to the caller as an exception. The order of
    // the ten columns here sets the placeholder numbers that bind() uses.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `incoming_calls` (`id`,`companionId`,`companionCreatedAt`,`conversationId`,`conversationCreatedAt`,`createdAt`,`expiresAt`,`reason`,`recordId`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // Placeholder indexes are 1-based and must follow the column list in createQuery exactly;
    // reordering one side without the other stores values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: IncomingCallEntity) {
      statement.bindText(1, entity.id)
      statement.bindLong(2, entity.companionId)
      statement.bindLong(3, entity.companionCreatedAt)
      statement.bindLong(4, entity.conversationId)
      statement.bindLong(5, entity.conversationCreatedAt)
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.expiresAt)
      statement.bindText(8, entity.reason)
      // recordId is the only nullable field, so it needs an explicit NULL bind; all other fields
      // are bound directly as text or integer.
      val _tmpRecordId: Long? = entity.recordId
      if (_tmpRecordId == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpRecordId)
      }
      statement.bindText(10, entity.status)
    }
  }

  /**
   * Room arguments here are (database, read-only = false, in transaction = true), so the insert
   * runs as a write transaction, and table observers such as observeOpen re-query once it
   * completes.
   */
  public override suspend fun insert(row: IncomingCallEntity): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfIncomingCallEntity.insert(_connection, row)
  }

  /**
   * Emits the open calls, newest first, again each time Room reports a change to incoming_calls,
   * so any write made through this DAO updates collectors. The query text must stay the same as in
   * open() for both to agree.
   */
  public override fun observeOpen(): Flow<List<IncomingCallEntity>> {
    val _sql: String = "SELECT * FROM incoming_calls WHERE status IN ('ringing','connecting') ORDER BY createdAt DESC"
    // The false is the in-transaction flag, and the array names the tables whose changes
    // re-trigger the query; a query that read another table would need that table listed here.
    return createFlow(db, false, arrayOf("incoming_calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name rather than position so SELECT * works in any column
        // order; a column missing from the table makes this throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "companionCreatedAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfConversationCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "conversationCreatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // An empty result yields an empty list, never null.
        val _result: MutableList<IncomingCallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: IncomingCallEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpConversationCreatedAt: Long
          _tmpConversationCreatedAt = _stmt.getLong(_columnIndexOfConversationCreatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          // The null check comes first because SQLite returns 0 from getLong on a NULL value,
          // which would turn a missing recordId into record 0.
          val _tmpRecordId: Long?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = IncomingCallEntity(_tmpId,_tmpCompanionId,_tmpCompanionCreatedAt,_tmpConversationId,_tmpConversationCreatedAt,_tmpCreatedAt,_tmpExpiresAt,_tmpReason,_tmpRecordId,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot, suspending form of observeOpen with identical SQL and mapping; runs read-only
   * without a transaction.
   */
  public override suspend fun open(): List<IncomingCallEntity> {
    val _sql: String = "SELECT * FROM incoming_calls WHERE status IN ('ringing','connecting') ORDER BY createdAt DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "companionCreatedAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfConversationCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "conversationCreatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<IncomingCallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: IncomingCallEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpConversationCreatedAt: Long
          _tmpConversationCreatedAt = _stmt.getLong(_columnIndexOfConversationCreatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecordId: Long?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = IncomingCallEntity(_tmpId,_tmpCompanionId,_tmpCompanionCreatedAt,_tmpConversationId,_tmpConversationCreatedAt,_tmpCreatedAt,_tmpExpiresAt,_tmpReason,_tmpRecordId,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the entity whose id matches, or null when no row does. Only the first row stepped is
   * read, so if several rows shared an id the rest would be ignored.
   */
  public override suspend fun get(id: String): IncomingCallEntity? {
    val _sql: String = "SELECT * FROM incoming_calls WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "companionCreatedAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfConversationCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "conversationCreatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: IncomingCallEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpConversationCreatedAt: Long
          _tmpConversationCreatedAt = _stmt.getLong(_columnIndexOfConversationCreatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecordId: Long?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = IncomingCallEntity(_tmpId,_tmpCompanionId,_tmpCompanionCreatedAt,_tmpConversationId,_tmpConversationCreatedAt,_tmpCreatedAt,_tmpExpiresAt,_tmpReason,_tmpRecordId,_tmpStatus)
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
   * Lists rows for one companion created at or after since, newest first; the ta argument is bound
   * to companionId.
   */
  public override suspend fun recent(ta: Long, since: Long): List<IncomingCallEntity> {
    // The bound is inclusive: with since = 1000, a row with createdAt 1000 is returned and one
    // with 999 is not.
    val _sql: String = "SELECT * FROM incoming_calls WHERE companionId = ? AND createdAt >= ? ORDER BY createdAt DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ta)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "companionCreatedAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfConversationCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "conversationCreatedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<IncomingCallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: IncomingCallEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpConversationCreatedAt: Long
          _tmpConversationCreatedAt = _stmt.getLong(_columnIndexOfConversationCreatedAt)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecordId: Long?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = IncomingCallEntity(_tmpId,_tmpCompanionId,_tmpCompanionCreatedAt,_tmpConversationId,_tmpConversationCreatedAt,_tmpCreatedAt,_tmpExpiresAt,_tmpReason,_tmpRecordId,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts open calls for a record that have not yet expired at now; a result above zero means
   * such a call is still pending.
   */
  public override suspend fun pendingRecord(record: Long, now: Long): Int {
    // expiresAt must be strictly greater than now. Example: for recordId 7, a 'ringing' row
    // expiring at 1000 and a 'connecting' row expiring at 500, with now = 600, give 1; with now =
    // 1000, give 0.
    val _sql: String = "SELECT COUNT(*) FROM incoming_calls WHERE recordId = ? AND status IN ('ringing','connecting') AND expiresAt > ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, record)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _result: Int
        // COUNT(*) always yields one row, so the else branch is a fallback; the 64-bit count is
        // narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on status: changes the row to status only while it still holds expected, and
   * returns how many rows changed. For example, on a 'ringing' row, transition(id, 'ringing',
   * 'connecting') returns 1, and repeating the same call returns 0 because the row is now
   * 'connecting'.
   */
  public override suspend fun transition(
    id: String,
    expected: String,
    status: String,
  ): Int {
    // Bind order follows the placeholders: the new status first, then id, then the expected status
    // in the WHERE clause.
    val _sql: String = "UPDATE incoming_calls SET status = ? WHERE id = ? AND status = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, expected)
        _stmt.step()
        // Reads the change count of the statement just stepped on this connection, so it must
        // follow step() and run inside the same block; the changed-row count is what lets callers
        // tell whether their transition won.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks as answered every row for this record that is in 'connecting'; rows still 'ringing', and
   * rows in any other status, are not touched.
   */
  public override suspend fun answered(record: Long): Unit {
    val _sql: String = "UPDATE incoming_calls SET status = 'answered' WHERE recordId = ? AND status = 'connecting'"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, record)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes finished calls created strictly before the cutoff; open rows are kept however old they
   * are.
   */
  public override suspend fun prune(before: Long): Unit {
    // Example with before = 1000: an 'answered' row at createdAt 999 is deleted, a 'ringing' row
    // at 999 stays, and any row at 1000 stays.
    val _sql: String = "DELETE FROM incoming_calls WHERE createdAt < ? AND status NOT IN ('ringing','connecting')"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row whatever its status, including open calls, which also sends an empty list to
   * observeOpen collectors.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM incoming_calls"
    return performSuspending(db, false, true) { _connection ->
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
     * Empty because every column maps directly to String, Long or nullable Long, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
