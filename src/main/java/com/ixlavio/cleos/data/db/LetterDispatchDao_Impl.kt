/*
 * Carries out LetterDispatchDao against a RoomDatabase, where each method hands a block to
 * performSuspending, which runs it on a connection. The three queries run read-only, and the two
 * inserts and clear run inside a write transaction. Both inserts share one adapter built in init,
 * which binds an entity's five fields to a fixed INSERT statement. The reads prepare their SQL,
 * bind the argument, resolve column positions by name, then step through the rows to rebuild
 * entities. Every prepared statement is closed in a finally block, so it is released even when
 * binding or reading throws.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class LetterDispatchDao_Impl(
  __db: RoomDatabase,
) : LetterDispatchDao {
  /**
   * The database that every method passes to performSuspending; it is assigned once, in init.
   */
  private val __db: RoomDatabase

  /**
   * Holds the insert logic shared by insert and insertAll, so a single row and a batch are written
   * the same way.
   */
  private val __insertAdapterOfLetterDispatchEntity: EntityInsertAdapter<LetterDispatchEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLetterDispatchEntity = object : EntityInsertAdapter<LetterDispatchEntity>() {
      // With OR ABORT, a row that breaks a constraint on the table stops the statement and the
      // insert call throws, instead of the row being replaced or skipped.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `letter_dispatches` (`origin`,`companionId`,`letterId`,`createdAt`,`requestMessageId`) VALUES (?,?,?,?,?)"

      // Positions are 1-based and follow the column list in createQuery, from origin at 1 to
      // requestMessageId at 5; reordering one without the other would write values into the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: LetterDispatchEntity) {
        statement.bindText(1, entity.origin)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.letterId)
        statement.bindLong(4, entity.createdAt)
        val _tmpRequestMessageId: Long? = entity.requestMessageId
        // A null requestMessageId is stored as SQL NULL rather than as a number, so it reads back
        // as null.
        if (_tmpRequestMessageId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpRequestMessageId)
        }
      }
    }
  }

  /**
   * The third argument, true, runs the insert in a write transaction; on failure no row is kept
   * and the error reaches the caller.
   */
  public override suspend fun insert(item: LetterDispatchEntity): Unit = performSuspending<Unit>(__db, false, true) { _connection ->
    __insertAdapterOfLetterDispatchEntity.insert(_connection, item)
  }

  /**
   * All rows share one transaction, so if the third of five rows breaks a constraint, the first
   * two are rolled back as well.
   */
  public override suspend fun insertAll(items: List<LetterDispatchEntity>): Unit = performSuspending<Unit>(__db, false, true) { _connection ->
    __insertAdapterOfLetterDispatchEntity.insert(_connection, items)
  }

  public override suspend fun get(origin: String): LetterDispatchEntity? {
    val _sql: String = "SELECT * FROM letter_dispatches WHERE origin = ?"
    // The second argument, true, marks the block read-only, and no transaction is opened.
    return performSuspending<LetterDispatchEntity?>(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, origin)
        // Column positions are looked up by name once, before any row is read; a missing column
        // throws here.
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestMessageId: Int = getColumnIndexOrThrow(_stmt, "requestMessageId")
        val _result: LetterDispatchEntity?
        if (_stmt.step()) {
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpLetterId: Long
          _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestMessageId: Long?
          if (_stmt.isNull(_columnIndexOfRequestMessageId)) {
            _tmpRequestMessageId = null
          } else {
            _tmpRequestMessageId = _stmt.getLong(_columnIndexOfRequestMessageId)
          }
          _result = LetterDispatchEntity(_tmpOrigin, _tmpCompanionId, _tmpLetterId, _tmpCreatedAt,
              _tmpRequestMessageId)
        } else {
          _result = null
        }
        // The labelled return leaves the block with the value, and the finally below still closes
        // the statement.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forOwner(owner: Long): List<LetterDispatchEntity> {
    val _sql: String = "SELECT * FROM letter_dispatches WHERE companionId = ?"
    return performSuspending<List<LetterDispatchEntity>>(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The owner argument is compared with the companionId column.
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestMessageId: Int = getColumnIndexOrThrow(_stmt, "requestMessageId")
        val _result: MutableList<LetterDispatchEntity> = mutableListOf()
        // step returns false once no row is left, so an owner with no dispatches yields an empty
        // list, never null.
        while (_stmt.step()) {
          val _item: LetterDispatchEntity
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpLetterId: Long
          _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestMessageId: Long?
          if (_stmt.isNull(_columnIndexOfRequestMessageId)) {
            _tmpRequestMessageId = null
          } else {
            _tmpRequestMessageId = _stmt.getLong(_columnIndexOfRequestMessageId)
          }
          _item = LetterDispatchEntity(_tmpOrigin, _tmpCompanionId, _tmpLetterId, _tmpCreatedAt,
              _tmpRequestMessageId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<LetterDispatchEntity> {
    val _sql: String = "SELECT * FROM letter_dispatches"
    // Reads every row in whatever order SQLite returns them, with the same mapping as forOwner.
    return performSuspending<List<LetterDispatchEntity>>(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestMessageId: Int = getColumnIndexOrThrow(_stmt, "requestMessageId")
        val _result: MutableList<LetterDispatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LetterDispatchEntity
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpLetterId: Long
          _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestMessageId: Long?
          if (_stmt.isNull(_columnIndexOfRequestMessageId)) {
            _tmpRequestMessageId = null
          } else {
            _tmpRequestMessageId = _stmt.getLong(_columnIndexOfRequestMessageId)
          }
          _item = LetterDispatchEntity(_tmpOrigin, _tmpCompanionId, _tmpLetterId, _tmpCreatedAt,
              _tmpRequestMessageId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM letter_dispatches"
    // Runs in a write transaction, like the inserts.
    return performSuspending<Unit>(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE; it returns no rows, so its result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column here maps to a String, a Long or a nullable Long,
     * none of which needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
