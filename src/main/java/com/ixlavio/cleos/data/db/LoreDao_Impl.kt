/*
 * Maps `LoreEntity` objects to and from rows of the `lore` table through the database connection
 * it is given. Writes go through two prepared adapters built once in `init`: an insert adapter and
 * an update adapter, both binding the same eleven columns in the same order. Reads prepare a
 * `SELECT`, look up each column's index by name, and rebuild one `LoreEntity` per row, turning the
 * stored integer flag back into a `Boolean`. Each method borrows a connection only for its own
 * block and closes its statement in `finally`. `observeFor` returns a `Flow` that runs its query
 * again whenever the `lore` table changes.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "REDUNDANT_ELVIS")
class LoreDao_Impl(
  __db: RoomDatabase,
) : LoreDao {
  /**
   * Database handle shared by every method; each call takes a connection from it only for the
   * duration of its block.
   */
  private val __db: RoomDatabase

  /**
   * Reused by both `insert` and `insertAll`, so its column order must match the `LoreEntity`
   * fields it binds.
   */
  private val __insertAdapterOfLoreEntity: EntityInsertAdapter<LoreEntity>

  /**
   * Used only by `update`; its last parameter repeats `id` to select the row being rewritten.
   */
  private val __updateAdapterOfLoreEntity: EntityDeleteOrUpdateAdapter<LoreEntity>
  init {
    this.__db = __db
    // `nullif(?, 0)` turns an `id` of 0 into NULL, so a new entity built with id 0 gets its key
    // assigned on insert when the column is an integer primary key. An entity with id 7 is
    // inserted as 7, and `OR ABORT` makes the insert fail if a row with id 7 already exists.
    this.__insertAdapterOfLoreEntity = object : EntityInsertAdapter<LoreEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `lore` (`id`,`companionId`,`book`,`title`,`keys`,`content`,`enabled`,`position`,`source`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LoreEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.book)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.keys)
        statement.bindText(6, entity.content)
        // The flag is stored as 1 or 0; readers treat any nonzero value as true.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.position.toLong())
        statement.bindText(9, entity.source)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
      }
    }
    // Every column, including `id`, is rewritten, with the entity's own `id` bound again as
    // parameter 12 for the `WHERE`. An entity whose id matches no row changes nothing and raises
    // no error.
    this.__updateAdapterOfLoreEntity = object : EntityDeleteOrUpdateAdapter<LoreEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `lore` SET `id` = ?,`companionId` = ?,`book` = ?,`title` = ?,`keys` = ?,`content` = ?,`enabled` = ?,`position` = ?,`source` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LoreEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.book)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.keys)
        statement.bindText(6, entity.content)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.position.toLong())
        statement.bindText(9, entity.source)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id of the new row, which is the
   * assigned key when id 0 was passed.
   */
  public override suspend fun insert(entry: LoreEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLoreEntity.insertAndReturnId(_connection, entry)
    _result
  }

  /**
   * The whole list is inserted in one transaction, so a constraint failure on any item throws out
   * of the block and none of the list is kept.
   */
  public override suspend fun insertAll(items: List<LoreEntity>) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfLoreEntity.insert(_connection, items)
    }
  }

  /**
   * The count of changed rows from `handle` is discarded, so callers cannot tell whether a row
   * matched.
   */
  public override suspend fun update(entry: LoreEntity) {
    performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfLoreEntity.handle(_connection, entry)
    }
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun deleteSelected(companionId: Long, ids: List<Long>): Int {
    // Whatever the default implementation returns is passed back unchanged, and all of its writes
    // commit together or not at all.
    val _result: Int = performInTransactionSuspending(__db) {
      super@LoreDao_Impl.deleteSelected(companionId, ids)
    }
    return _result
  }

  public override fun observeFor(companionId: Long): Flow<List<LoreEntity>> {
    // Ordering by `book`, then `position`, then `id` gives a stable order even when two entries
    // share a book and position.
    val _sql: String = "SELECT * FROM lore WHERE companionId = ? ORDER BY book, position, id"
    // The `"lore"` table name makes the flow run this block again and emit a fresh list after any
    // change to that table. The list is not limited to rows of this companion.
    return createFlow(__db, false, arrayOf("lore")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, companionId)
        // Columns are found by name, so the order of columns in `SELECT *` does not matter; a
        // missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfBook: Int = getColumnIndexOrThrow(_stmt, "book")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeys: Int = getColumnIndexOrThrow(_stmt, "keys")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<LoreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoreEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpBook: String
          _tmpBook = _stmt.getText(_columnIndexOfBook)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeys: String
          _tmpKeys = _stmt.getText(_columnIndexOfKeys)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpEnabled: Boolean
          val _tmp: Int
          // Stored as a 64-bit integer and narrowed to `Int`; for example, a stored 1 gives true
          // and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPosition: Int
          // `position` is written as a `Long` and read back narrowed to `Int`, matching the
          // entity's `Int` field.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              LoreEntity(_tmpId,_tmpCompanionId,_tmpBook,_tmpTitle,_tmpKeys,_tmpContent,_tmpEnabled,_tmpPosition,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows, in the same order, as one emission of `observeFor`, but only once and
   * with no change tracking. The arguments to `performSuspending` make it a read-only call that
   * opens no transaction.
   */
  public override suspend fun allFor(companionId: Long): List<LoreEntity> {
    val _sql: String = "SELECT * FROM lore WHERE companionId = ? ORDER BY book, position, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfBook: Int = getColumnIndexOrThrow(_stmt, "book")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeys: Int = getColumnIndexOrThrow(_stmt, "keys")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<LoreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoreEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpBook: String
          _tmpBook = _stmt.getText(_columnIndexOfBook)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeys: String
          _tmpKeys = _stmt.getText(_columnIndexOfKeys)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              LoreEntity(_tmpId,_tmpCompanionId,_tmpBook,_tmpTitle,_tmpKeys,_tmpContent,_tmpEnabled,_tmpPosition,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single entry by primary key; it steps at most once and returns null when no row has
   * that id.
   */
  public override suspend fun get(id: Long): LoreEntity? {
    val _sql: String = "SELECT * FROM lore WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfBook: Int = getColumnIndexOrThrow(_stmt, "book")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeys: Int = getColumnIndexOrThrow(_stmt, "keys")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Filled only on the single step; when no row matches, it is set to null in the else
        // branch below.
        val _result: LoreEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpBook: String
          _tmpBook = _stmt.getText(_columnIndexOfBook)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeys: String
          _tmpKeys = _stmt.getText(_columnIndexOfKeys)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              LoreEntity(_tmpId,_tmpCompanionId,_tmpBook,_tmpTitle,_tmpKeys,_tmpContent,_tmpEnabled,_tmpPosition,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt)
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
   * The query has no `ORDER BY`, so callers must not rely on the order of the returned list.
   */
  public override suspend fun all(): List<LoreEntity> {
    val _sql: String = "SELECT * FROM lore"
    // Read-only and outside a transaction, like the other single queries.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfBook: Int = getColumnIndexOrThrow(_stmt, "book")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeys: Int = getColumnIndexOrThrow(_stmt, "keys")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<LoreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoreEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpBook: String
          _tmpBook = _stmt.getText(_columnIndexOfBook)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeys: String
          _tmpKeys = _stmt.getText(_columnIndexOfKeys)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              LoreEntity(_tmpId,_tmpCompanionId,_tmpBook,_tmpTitle,_tmpKeys,_tmpContent,_tmpEnabled,_tmpPosition,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that is not present leaves the table unchanged, and nothing is returned.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM lore WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // A single step is enough to run a `DELETE`; it produces no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the SQL at call time because the `IN` list needs one placeholder per id. For ids [4, 9]
   * the text becomes `DELETE FROM lore WHERE companionId = ? AND id IN (?,?)`, with the companion
   * bound at 1, 4 at 2 and 9 at 3.
   */
  public override suspend fun deleteBatch(companionId: Long, ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM lore WHERE companionId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSize: Int = ids.size
    // Appends `_inputSize` comma-separated `?` marks, so the bind loop below must bind exactly
    // `ids.size` values.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, companionId)
        // Parameter 1 already holds `companionId`, so the ids start at 2.
        _argIndex = 2
        // A duplicate id in the list only repeats a placeholder; the row is still deleted once and
        // counted once.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // Reads the change count of the statement just run on this connection, so it must come
        // directly after `step`. Ids that belong to another companion or do not exist are not
        // counted; for ids [4, 9] where only 4 matches, the result is 1.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every entry of one companion in a single statement; it does not report how many rows
   * were removed.
   */
  public override suspend fun deleteFor(companionId: Long) {
    val _sql: String = "DELETE FROM lore WHERE companionId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, companionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all rows of the table for every companion, inside a write transaction.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM lore"
    performSuspending(__db, false, true) { _connection ->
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
     * Empty because every column maps directly to a `Long`, `Int`, `String` or `Boolean`, so no
     * type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
