/*
 * Reads and writes rows of the SQLite table `later` through Room, turning each row into a
 * LaterEntity and each LaterEntity into a row. Every call runs against the single RoomDatabase
 * given to the constructor, through either performSuspending or createFlow. Writes bind the
 * entity's nine fields into a prepared INSERT or bind ids into a DELETE. Reads prepare a SELECT,
 * bind its arguments, look up column positions by name, then step through the rows and build one
 * entity per row. Each statement is closed in a finally block, so a read or write that throws
 * still releases it.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class LaterDao_Impl(
  private val __db: RoomDatabase,
) : LaterDao {
  /**
   * Holds the INSERT text and the field binding for one entity; only insert uses it, and it reuses
   * this object on every call.
   */
  private val __insertAdapterOfLaterEntity: EntityInsertAdapter<LaterEntity> = object :
      EntityInsertAdapter<LaterEntity>() {
    // INSERT OR ABORT makes a conflicting row, such as a duplicate id, fail the statement with an
    // error instead of replacing the stored row. nullif(?, 0) sends an id of 0 as NULL, so the
    // table's own rule for a missing id applies; any other id is written as given, so id 7 stays
    // 7.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `later` (`id`,`companionId`,`conversationId`,`what`,`why`,`createdAt`,`dueAt`,`expiresAt`,`putOff`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // The positions 1 to 9 must follow the column order written in createQuery. Adding or
    // reordering a column means changing both places together.
    protected override fun bind(statement: SQLiteStatement, entity: LaterEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.companionId)
      // conversationId is optional, so a null value is stored as SQL NULL rather than as a number.
      val _tmpConversationId: Long? = entity.conversationId
      if (_tmpConversationId == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpConversationId)
      }
      statement.bindText(4, entity.what)
      statement.bindText(5, entity.why)
      statement.bindLong(6, entity.createdAt)
      statement.bindLong(7, entity.dueAt)
      statement.bindLong(8, entity.expiresAt)
      // putOff is stored as the integer 1 or 0. The read methods turn any nonzero value back into
      // true.
      val _tmp: Int = if (entity.putOff) 1 else 0
      statement.bindLong(9, _tmp.toLong())
    }
  }

  /**
   * Runs on a writable connection inside a transaction. The Long returned is the id that
   * insertAndReturnId reports for the inserted row, which is useful when the entity came in with
   * id 0.
   */
  public override suspend fun insert(note: LaterEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfLaterEntity.insertAndReturnId(_connection, note)
    _result
  }

  /**
   * Looks up one row by id and returns null when no row matches.
   */
  public override suspend fun get(id: Long): LaterEntity? {
    val _sql: String = "SELECT * FROM later WHERE id = ?"
    // Runs read-only and without a transaction, the same as allFor, dueFor and all.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are found by name, not by position, so the order of columns in the table does
        // not matter. A renamed or missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfWhat: Int = getColumnIndexOrThrow(_stmt, "what")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfPutOff: Int = getColumnIndexOrThrow(_stmt, "putOff")
        val _result: LaterEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpWhat: String
          _tmpWhat = _stmt.getText(_columnIndexOfWhat)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpPutOff: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true. For example, 2 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfPutOff).toInt()
          _tmpPutOff = _tmp != 0
          _result =
              LaterEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpWhat,_tmpWhy,_tmpCreatedAt,_tmpDueAt,_tmpExpiresAt,_tmpPutOff)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement both after a normal return and after an
        // exception from a column lookup or read.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for one companionId, sorted by dueAt and then by id. Two rows with dueAt 100
   * and ids 5 and 3 come back with id 3 first. No match gives an empty list.
   */
  public override suspend fun allFor(companionId: Long): List<LaterEntity> {
    val _sql: String = "SELECT * FROM later WHERE companionId = ? ORDER BY dueAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfWhat: Int = getColumnIndexOrThrow(_stmt, "what")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfPutOff: Int = getColumnIndexOrThrow(_stmt, "putOff")
        // Starts empty, so a companionId with no rows returns an empty list rather than null.
        val _result: MutableList<LaterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LaterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpWhat: String
          _tmpWhat = _stmt.getText(_columnIndexOfWhat)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpPutOff: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPutOff).toInt()
          _tmpPutOff = _tmp != 0
          _item =
              LaterEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpWhat,_tmpWhy,_tmpCreatedAt,_tmpDueAt,_tmpExpiresAt,_tmpPutOff)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function. It returns a Flow, and createFlow runs the query when the flow is
   * collected and again when Room marks the `later` table as changed. This means inserts and
   * deletes made through this class lead to a new list being emitted.
   */
  public override fun observeFor(companionId: Long): Flow<List<LaterEntity>> {
    val _sql: String = "SELECT * FROM later WHERE companionId = ? ORDER BY dueAt, id"
    // The second argument false runs the query without a transaction. The array names the tables
    // whose changes cause the query to run again.
    return createFlow(__db, false, arrayOf("later")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfWhat: Int = getColumnIndexOrThrow(_stmt, "what")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfPutOff: Int = getColumnIndexOrThrow(_stmt, "putOff")
        // A new list is built on each run of the query, so an earlier emission is never changed
        // afterwards.
        val _result: MutableList<LaterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LaterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpWhat: String
          _tmpWhat = _stmt.getText(_columnIndexOfWhat)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpPutOff: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPutOff).toInt()
          _tmpPutOff = _tmp != 0
          _item =
              LaterEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpWhat,_tmpWhy,_tmpCreatedAt,_tmpDueAt,_tmpExpiresAt,_tmpPutOff)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows for one companionId that are due but not yet expired at time now, sorted by dueAt
   * and then by id. With now = 1000, a row with dueAt 1000 and expiresAt 1001 is included. A row
   * with expiresAt 1000 is left out, and so is a row with dueAt 1001.
   */
  public override suspend fun dueFor(
    companionId: Long,
    now: Long,
  ): List<LaterEntity> {
    val _sql: String = "SELECT * FROM later WHERE companionId = ? AND dueAt <= ? AND expiresAt > ? ORDER BY dueAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        // now is bound twice because the SQL has two separate placeholders for it, one for dueAt
        // and one for expiresAt. Both must get the same value so the due and expiry tests use one
        // moment.
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfWhat: Int = getColumnIndexOrThrow(_stmt, "what")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfPutOff: Int = getColumnIndexOrThrow(_stmt, "putOff")
        val _result: MutableList<LaterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LaterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpWhat: String
          _tmpWhat = _stmt.getText(_columnIndexOfWhat)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpPutOff: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPutOff).toInt()
          _tmpPutOff = _tmp != 0
          _item =
              LaterEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpWhat,_tmpWhy,_tmpCreatedAt,_tmpDueAt,_tmpExpiresAt,_tmpPutOff)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for every companionId. The query has no ORDER BY, so callers must not rely
   * on the order of the list.
   */
  public override suspend fun all(): List<LaterEntity> {
    val _sql: String = "SELECT * FROM later"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The statement has no arguments, so column lookup starts right away.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfWhat: Int = getColumnIndexOrThrow(_stmt, "what")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfPutOff: Int = getColumnIndexOrThrow(_stmt, "putOff")
        val _result: MutableList<LaterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LaterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpWhat: String
          _tmpWhat = _stmt.getText(_columnIndexOfWhat)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueAt: Long
          _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpPutOff: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPutOff).toInt()
          _tmpPutOff = _tmp != 0
          _item =
              LaterEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpWhat,_tmpWhy,_tmpCreatedAt,_tmpDueAt,_tmpExpiresAt,_tmpPutOff)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction. An id that matches no row deletes nothing
   * and does not raise an error.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM later WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // The result of step is not used; a single step is enough to run the DELETE.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose id is in the list, inside one transaction. The SQL is built before
   * connecting, with one placeholder per id, so three ids produce "id IN (?,?,?)". Repeated ids
   * only add extra placeholders for the same row.
   */
  public override suspend fun delete(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM later WHERE id IN (")
    val _inputSize: Int = ids.size
    // The number of placeholders must equal ids.size, because the loop below binds exactly one
    // value per list entry.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Binding starts at position 1 and moves up by one for each id, in list order, matching the
      // placeholders one for one.
      var _argIndex: Int = 1
      try {
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all rows for every companionId in a single statement inside a transaction.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM later"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are listed, because every column here is read and written as a Long, text
   * or a 0/1 integer directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
