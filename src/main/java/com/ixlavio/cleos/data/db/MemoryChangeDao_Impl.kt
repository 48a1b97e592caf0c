/*
 * Stores and reads two tables through Room: memory_changes, a log of change rows kept per
 * companion id, and memory_blocks, which pairs a companion id with a fact hash. The constructor
 * builds the insert and update adapters once. insert, restore, block and update reuse them, and
 * each of those calls runs inside a write transaction. Read methods prepare a statement, bind the
 * owner or id, map each result row into an entity by column name, and close the statement in a
 * finally block. observe runs the same query as forOwner but returns a Flow that reruns it
 * whenever memory_changes changes, and remove and unblock size their IN lists to the input before
 * binding.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements MemoryChangeDao over one RoomDatabase. Every method gets its own connection through
 * performSuspending or createFlow, so no statement or cursor state is kept between calls.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MemoryChangeDao_Impl(
  __db: RoomDatabase,
) : MemoryChangeDao {
  /**
   * Database handle that every method passes to performSuspending or createFlow to get a
   * connection.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for change rows, shared by insert (single row, returns the id) and restore
   * (list of rows).
   */
  private val __insertAdapterOfMemoryChangeEntity: EntityInsertAdapter<MemoryChangeEntity>

  /**
   * Insert adapter for block rows, used only by block.
   */
  private val __insertAdapterOfMemoryBlockEntity: EntityInsertAdapter<MemoryBlockEntity>

  /**
   * Update adapter that matches on id, used only by update.
   */
  private val __updateAdapterOfMemoryChangeEntity: EntityDeleteOrUpdateAdapter<MemoryChangeEntity>
  init {
    this.__db = __db
    // OR ABORT means a conflicting row, such as a nonzero id that already exists, stops the
    // statement with an exception instead of replacing the stored row.
    this.__insertAdapterOfMemoryChangeEntity = object : EntityInsertAdapter<MemoryChangeEntity>() {
      // An id of 0 becomes NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `memory_changes` (`id`,`companionId`,`action`,`actor`,`state`,`reason`,`beforeRows`,`afterRows`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryChangeEntity) {
        // Binding order must match the column list above. With nullif, id 0 inserts a fresh row,
        // while id 42 inserts exactly 42, so a row passed to restore with id 42 is written back as
        // id 42.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.action)
        statement.bindText(4, entity.actor)
        statement.bindText(5, entity.state)
        statement.bindText(6, entity.reason)
        statement.bindText(7, entity.beforeRows)
        statement.bindText(8, entity.afterRows)
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.__insertAdapterOfMemoryBlockEntity = object : EntityInsertAdapter<MemoryBlockEntity>() {
      // OR IGNORE skips, without an error, any row that breaks a constraint of memory_blocks, so
      // block can be called with rows that may already be stored.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `memory_blocks` (`companionId`,`factHash`,`createdAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryBlockEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindText(2, entity.factHash)
        statement.bindLong(3, entity.createdAt)
      }
    }
    this.__updateAdapterOfMemoryChangeEntity = object : EntityDeleteOrUpdateAdapter<MemoryChangeEntity>() {
      // The id is set to itself because the same entity.id is bound to the SET and WHERE
      // parameters, so the row keeps its key while every other column is overwritten. OR ABORT
      // raises on a constraint conflict instead of applying part of the change.
      protected override fun createQuery(): String = "UPDATE OR ABORT `memory_changes` SET `id` = ?,`companionId` = ?,`action` = ?,`actor` = ?,`state` = ?,`reason` = ?,`beforeRows` = ?,`afterRows` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryChangeEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.action)
        statement.bindText(4, entity.actor)
        statement.bindText(5, entity.state)
        statement.bindText(6, entity.reason)
        statement.bindText(7, entity.beforeRows)
        statement.bindText(8, entity.afterRows)
        statement.bindLong(9, entity.createdAt)
        // Parameter 10 is the WHERE id. An entity whose id matches no row updates nothing and
        // raises no error.
        statement.bindLong(10, entity.id)
      }
    }
  }

  /**
   * Write path: isReadOnly is false and inTransaction is true. Returns the row id from SQLite:
   * passing id 0 yields the id SQLite assigned, while passing an id that is already stored aborts
   * with an exception.
   */
  public override suspend fun insert(row: MemoryChangeEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryChangeEntity.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Inserts every row in the list within one transaction, and an empty list writes nothing. Rows
   * keep their nonzero ids, so restoring a row whose id is still present aborts with an exception.
   */
  public override suspend fun restore(rows: List<MemoryChangeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryChangeEntity.insert(_connection, rows)
  }

  /**
   * Adds block rows in one transaction. Any row rejected by a constraint is dropped silently
   * because of OR IGNORE.
   */
  public override suspend fun block(rows: List<MemoryBlockEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryBlockEntity.insert(_connection, rows)
  }

  /**
   * Matches only on id, not on companionId, so the stored owner becomes whatever the entity
   * carries. The affected-row count from handle is discarded.
   */
  public override suspend fun update(row: MemoryChangeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMemoryChangeEntity.handle(_connection, row)
  }

  /**
   * Unlike forOwner, which returns one snapshot, this Flow reruns the query whenever Room marks
   * memory_changes as changed. Writes from insert, restore, update, remove or clear therefore each
   * cause a fresh list to be emitted.
   */
  public override fun observe(owner: Long): Flow<List<MemoryChangeEntity>> {
    // Sorts newest first on the assumption that ids SQLite assigns are larger than existing ones.
    // Restored rows sort by their own id, not by when they were written back.
    val _sql: String = "SELECT * FROM memory_changes WHERE companionId=? ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("memory_changes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        // Column positions are looked up by name once per query, and a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfBeforeRows: Int = getColumnIndexOrThrow(_stmt, "beforeRows")
        val _columnIndexOfAfterRows: Int = getColumnIndexOrThrow(_stmt, "afterRows")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryChangeEntity> = mutableListOf()
        // Each step advances one row. Zero matching rows leave the list empty rather than null.
        while (_stmt.step()) {
          val _item: MemoryChangeEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpBeforeRows: String
          _tmpBeforeRows = _stmt.getText(_columnIndexOfBeforeRows)
          val _tmpAfterRows: String
          _tmpAfterRows = _stmt.getText(_columnIndexOfAfterRows)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Constructor arguments follow the entity's parameter order: id, companionId, action,
          // actor, state, reason, beforeRows, afterRows, createdAt.
          _item = MemoryChangeEntity(_tmpId,_tmpCompanionId,_tmpAction,_tmpActor,_tmpState,_tmpReason,_tmpBeforeRows,_tmpAfterRows,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so that an exception while mapping does not leave the prepared
        // statement open.
        _stmt.close()
      }
    }
  }

  public override suspend fun forOwner(owner: Long): List<MemoryChangeEntity> {
    val _sql: String = "SELECT * FROM memory_changes WHERE companionId=? ORDER BY id DESC"
    // Read path: isReadOnly is true and there is no transaction. The result is a one-time list in
    // the same order as observe.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfBeforeRows: Int = getColumnIndexOrThrow(_stmt, "beforeRows")
        val _columnIndexOfAfterRows: Int = getColumnIndexOrThrow(_stmt, "afterRows")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryChangeEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpBeforeRows: String
          _tmpBeforeRows = _stmt.getText(_columnIndexOfBeforeRows)
          val _tmpAfterRows: String
          _tmpAfterRows = _stmt.getText(_columnIndexOfAfterRows)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MemoryChangeEntity(_tmpId,_tmpCompanionId,_tmpAction,_tmpActor,_tmpState,_tmpReason,_tmpBeforeRows,_tmpAfterRows,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(owner: Long, id: Long): MemoryChangeEntity? {
    // Because both id and companionId must match, an id that belongs to another owner returns
    // null, just like an id that does not exist.
    val _sql: String = "SELECT * FROM memory_changes WHERE id=? AND companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the placeholders: id goes at index 1 and owner at index 2, the
        // reverse of the method's parameter order.
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfBeforeRows: Int = getColumnIndexOrThrow(_stmt, "beforeRows")
        val _columnIndexOfAfterRows: Int = getColumnIndexOrThrow(_stmt, "afterRows")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MemoryChangeEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpBeforeRows: String
          _tmpBeforeRows = _stmt.getText(_columnIndexOfBeforeRows)
          val _tmpAfterRows: String
          _tmpAfterRows = _stmt.getText(_columnIndexOfAfterRows)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = MemoryChangeEntity(_tmpId,_tmpCompanionId,_tmpAction,_tmpActor,_tmpState,_tmpReason,_tmpBeforeRows,_tmpAfterRows,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<MemoryChangeEntity> {
    // There is no WHERE and no ORDER BY, so rows for every owner come back in whatever order
    // SQLite scans them.
    val _sql: String = "SELECT * FROM memory_changes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfBeforeRows: Int = getColumnIndexOrThrow(_stmt, "beforeRows")
        val _columnIndexOfAfterRows: Int = getColumnIndexOrThrow(_stmt, "afterRows")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryChangeEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpBeforeRows: String
          _tmpBeforeRows = _stmt.getText(_columnIndexOfBeforeRows)
          val _tmpAfterRows: String
          _tmpAfterRows = _stmt.getText(_columnIndexOfAfterRows)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MemoryChangeEntity(_tmpId,_tmpCompanionId,_tmpAction,_tmpActor,_tmpState,_tmpReason,_tmpBeforeRows,_tmpAfterRows,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun blocks(owner: Long): List<MemoryBlockEntity> {
    // There is no ORDER BY, so callers cannot rely on the order of the returned blocks.
    val _sql: String = "SELECT * FROM memory_blocks WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFactHash: Int = getColumnIndexOrThrow(_stmt, "factHash")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryBlockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryBlockEntity
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFactHash: String
          _tmpFactHash = _stmt.getText(_columnIndexOfFactHash)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MemoryBlockEntity(_tmpCompanionId,_tmpFactHash,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allBlocks(): List<MemoryBlockEntity> {
    // Reads the blocks of every owner and, like all, returns them unordered.
    val _sql: String = "SELECT * FROM memory_blocks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFactHash: Int = getColumnIndexOrThrow(_stmt, "factHash")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryBlockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryBlockEntity
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFactHash: String
          _tmpFactHash = _stmt.getText(_columnIndexOfFactHash)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MemoryBlockEntity(_tmpCompanionId,_tmpFactHash,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only rows that match both owner and one of ids, so an id that belongs to another owner
   * is left in place.
   */
  public override suspend fun remove(owner: Long, ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM memory_changes WHERE companionId=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSize: Int = ids.size
    // Adds one ? per id. For ids [5, 9] the SQL ends in IN (?,?), while an empty list gives IN (),
    // which SQLite accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, owner)
        // ids start at index 2 because index 1 holds owner. With ids [5, 9], 5 is bound at index 2
        // and 9 at index 3.
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, and the number of removed rows is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    // Empties memory_changes for every owner. memory_blocks is untouched and needs clearBlocks.
    val _sql: String = "DELETE FROM memory_changes"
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
   * Same shape as remove, but for memory_blocks: deletes rows for owner whose factHash is in
   * hashes, binding the hashes as text from index 2 onward. An empty hashes list removes nothing.
   */
  public override suspend fun unblock(owner: Long, hashes: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM memory_blocks WHERE companionId=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND factHash IN (")
    val _inputSize: Int = hashes.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, owner)
        _argIndex = 2
        for (_item: String in hashes) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearBlocks() {
    // Empties memory_blocks for every owner and leaves change rows untouched.
    val _sql: String = "DELETE FROM memory_blocks"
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
     * Returns an empty list because every column is bound and read directly as a Long or a String,
     * so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
