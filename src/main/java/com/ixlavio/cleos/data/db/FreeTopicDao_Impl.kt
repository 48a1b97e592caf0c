/*
 * Implements FreeTopicDao on the free_topics table, which holds one row per companionId. Each
 * SQLite statement is prepared by hand and run inside performSuspending. put writes a whole row
 * through an upsert adapter, and get reads one row back. move and claim are compare-and-set
 * updates: they change nextAt only while it still equals the caller's expected value, and they
 * return the changed-row count, so 0 tells the caller that the row moved on or is absent. claim
 * also counts attempts per day and stops succeeding at the cap.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "LocalVariableName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class FreeTopicDao_Impl(
  __db: RoomDatabase,
) : FreeTopicDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfFreeTopicStateEntity: EntityUpsertAdapter<FreeTopicStateEntity>
  init {
    this.__db = __db
    // The upsert adapter runs the INSERT first. When that hits a unique-key conflict on
    // companionId, it runs the UPDATE with the same entity instead, so put never creates a second
    // row for one companion.
    this.__upsertAdapterOfFreeTopicStateEntity = EntityUpsertAdapter<FreeTopicStateEntity>(
        entityInsertAdapter = object : EntityInsertAdapter<FreeTopicStateEntity>() {
          protected override fun createQuery(): String =
              "INSERT INTO `free_topics` (`companionId`,`nextAt`,`attemptDay`,`attempts`) VALUES (?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: FreeTopicStateEntity) {
            statement.bindLong(1, entity.companionId)
            statement.bindLong(2, entity.nextAt)
            val _tmpAttemptDay: Long? = entity.attemptDay
            // A missing day is stored as SQL NULL, and claim treats that as different from any day
            // it is given.
            if (_tmpAttemptDay == null) {
              statement.bindNull(3)
            } else {
              statement.bindLong(3, _tmpAttemptDay)
            }
            statement.bindLong(4, entity.attempts.toLong())
          }
        },
        updateAdapter = object : EntityDeleteOrUpdateAdapter<FreeTopicStateEntity>() {
          protected override fun createQuery(): String =
              "UPDATE `free_topics` SET `companionId` = ?,`nextAt` = ?,`attemptDay` = ?,`attempts` = ? WHERE `companionId` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: FreeTopicStateEntity) {
            statement.bindLong(1, entity.companionId)
            statement.bindLong(2, entity.nextAt)
            val _tmpAttemptDay: Long? = entity.attemptDay
            if (_tmpAttemptDay == null) {
              statement.bindNull(3)
            } else {
              statement.bindLong(3, _tmpAttemptDay)
            }
            statement.bindLong(4, entity.attempts.toLong())
            // The fifth placeholder is the WHERE key, so the update targets the row whose
            // companionId matches the entity's.
            statement.bindLong(5, entity.companionId)
          }
        }
    )
  }

  /**
   * Runs as a write inside a transaction, so the insert attempt and any fallback update happen
   * together.
   */
  public override suspend fun put(state: FreeTopicStateEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfFreeTopicStateEntity.upsert(_connection, state)
  }

  public override suspend fun get(id: Long): FreeTopicStateEntity? {
    val _sql: String = "SELECT * FROM free_topics WHERE companionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name, so a missing column throws here instead of
        // reading the wrong field.
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _columnIndexOfAttemptDay: Int = getColumnIndexOrThrow(_stmt, "attemptDay")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: FreeTopicStateEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          val _tmpAttemptDay: Long?
          if (_stmt.isNull(_columnIndexOfAttemptDay)) {
            _tmpAttemptDay = null
          } else {
            _tmpAttemptDay = _stmt.getLong(_columnIndexOfAttemptDay)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _result = FreeTopicStateEntity(_tmpCompanionId,_tmpNextAt,_tmpAttemptDay,_tmpAttempts)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun move(
    id: Long,
    expected: Long,
    next: Long,
  ): Int {
    // Succeeds only if nextAt still equals expected. getTotalChangedRows then gives 1, or 0 when
    // nextAt has already changed or id has no row.
    val _sql: String = "UPDATE free_topics SET nextAt = ? WHERE companionId = ? AND nextAt = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, next)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, expected)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun claim(
    id: Long,
    expected: Long,
    next: Long,
    day: Long,
    maximum: Int,
  ): Int {
    // The SET expressions see the row's old values, so the CASE compares the stored attemptDay
    // with day. Example with maximum 3 and day 20: a row at attemptDay 20 and attempts 2 passes
    // attempts < 3 and becomes attempts 3, and the next claim on day 20 fails the WHERE and
    // returns 0. A claim with day 21 passes attemptDay IS NOT 21 and resets attempts to 1. A NULL
    // attemptDay also passes and starts at 1, because NULL = day is not true.
    val _sql: String =
        "UPDATE free_topics SET nextAt = ?, attemptDay = ?, attempts = CASE WHEN attemptDay = ? THEN attempts + 1 ELSE 1 END WHERE companionId = ? AND nextAt = ? AND (attemptDay IS NOT ? OR attempts < ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, next)
        _argIndex = 2
        _stmt.bindLong(_argIndex, day)
        _argIndex = 3
        _stmt.bindLong(_argIndex, day)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _argIndex = 5
        _stmt.bindLong(_argIndex, expected)
        _argIndex = 6
        _stmt.bindLong(_argIndex, day)
        _argIndex = 7
        _stmt.bindLong(_argIndex, maximum.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
