/*
 * Stores one scheduling row per companionId in feed_visits and reads it back. `put` writes a whole
 * row through the upsert adapter built in init, and `get` and `all` map result rows to
 * FeedVisitStateEntity one column at a time. `move`, `claim` and `posted` change a row only while
 * its nextAt still equals the caller's expected value. They return the changed-row count, so a
 * caller can tell whether its update won. Every call runs through performSuspending on the shared
 * database: reads are flagged read-only, and writes run in a transaction.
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

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:multiline-expression-wrapping")
public class FeedVisitDao_Impl(
  __db: RoomDatabase,
) : FeedVisitDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first and falls back to the UPDATE keyed on companionId when the primary key
   * already exists, so `put` never fails on a duplicate id.
   */
  private val __upsertAdapterOfFeedVisitStateEntity: EntityUpsertAdapter<FeedVisitStateEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfFeedVisitStateEntity = EntityUpsertAdapter<FeedVisitStateEntity>(object : EntityInsertAdapter<FeedVisitStateEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `feed_visits` (`companionId`,`nextAt`,`attemptDay`,`attempts`,`posts`) VALUES (?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: FeedVisitStateEntity) {
          statement.bindLong(1, entity.companionId)
          statement.bindLong(2, entity.nextAt)
          // A null attemptDay is bound as SQL NULL, which `claim` later treats as "no attempt day
          // yet".
          val _tmpAttemptDay: Long? = entity.attemptDay
          if (_tmpAttemptDay == null) {
            statement.bindNull(3)
          } else {
            statement.bindLong(3, _tmpAttemptDay)
          }
          statement.bindLong(4, entity.attempts.toLong())
          statement.bindLong(5, entity.posts.toLong())
        }
      }
      , object : EntityDeleteOrUpdateAdapter<FeedVisitStateEntity>() {
        protected override fun createQuery(): String =
            "UPDATE `feed_visits` SET `companionId` = ?,`nextAt` = ?,`attemptDay` = ?,`attempts` = ?,`posts` = ? WHERE `companionId` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: FeedVisitStateEntity) {
          statement.bindLong(1, entity.companionId)
          statement.bindLong(2, entity.nextAt)
          val _tmpAttemptDay: Long? = entity.attemptDay
          if (_tmpAttemptDay == null) {
            statement.bindNull(3)
          } else {
            statement.bindLong(3, _tmpAttemptDay)
          }
          statement.bindLong(4, entity.attempts.toLong())
          statement.bindLong(5, entity.posts.toLong())
          // Parameter 6 binds companionId again for the WHERE clause, so the update targets the
          // row whose primary key matches the entity.
          statement.bindLong(6, entity.companionId)
        }
      }
      )
  }

  /**
   * Replaces the whole row, attempts and posts included. Calling it on an existing row therefore
   * discards any counters that `claim` and `posted` have built up.
   */
  public override suspend fun put(state: FeedVisitStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFeedVisitStateEntity.upsert(_connection, state)
  }

  public override suspend fun get(id: Long): FeedVisitStateEntity? {
    val _sql: String = "SELECT * FROM feed_visits WHERE companionId = ?"
    // Returns at most one row because companionId is the primary key, and null when no row exists
    // for the id.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _columnIndexOfAttemptDay: Int = getColumnIndexOrThrow(_stmt, "attemptDay")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfPosts: Int = getColumnIndexOrThrow(_stmt, "posts")
        val _result: FeedVisitStateEntity?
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
          // Integer columns are read as Long and narrowed with toInt, the reverse of the toLong
          // used when binding.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpPosts: Int
          _tmpPosts = _stmt.getLong(_columnIndexOfPosts).toInt()
          _result = FeedVisitStateEntity(_tmpCompanionId, _tmpNextAt, _tmpAttemptDay, _tmpAttempts, _tmpPosts)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row in whatever order SQLite yields them, or an empty list when the table is
   * empty.
   */
  public override suspend fun all(): List<FeedVisitStateEntity> {
    val _sql: String = "SELECT * FROM feed_visits"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _columnIndexOfAttemptDay: Int = getColumnIndexOrThrow(_stmt, "attemptDay")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfPosts: Int = getColumnIndexOrThrow(_stmt, "posts")
        val _result: MutableList<FeedVisitStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedVisitStateEntity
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
          val _tmpPosts: Int
          _tmpPosts = _stmt.getLong(_columnIndexOfPosts).toInt()
          _item = FeedVisitStateEntity(_tmpCompanionId, _tmpNextAt, _tmpAttemptDay, _tmpAttempts, _tmpPosts)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on nextAt. For example, with a row at nextAt=100, move(id, 100, 200) returns 1
   * and sets 200. A repeated move(id, 100, 300) then returns 0 and leaves the row untouched, as
   * does any call for an id with no row.
   */
  public override suspend fun move(
    id: Long,
    expected: Long,
    next: Long,
  ): Int {
    val _sql: String = "UPDATE feed_visits SET nextAt = ? WHERE companionId = ? AND nextAt = ?"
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
        // Reads SQLite's change count for the last statement on this connection, which is 0 or 1
        // here.
        return@performSuspending getTotalChangedRows(_connection)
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
    // SET expressions see the row's old values, so the CASEs compare the previous attemptDay, not
    // the new one. Example with maximum=3 and a row at nextAt=100, attemptDay=5, attempts=2:
    // claim(id, 100, 150, 5, 3) sets attempts=3, keeps posts, and returns 1. A second claim with
    // expected 150 on day 5 returns 0. On day 6 it passes, sets attempts=1 and resets posts to 0.
    // A NULL attemptDay passes via IS NOT and starts at attempts=1.
    val _sql: String = "UPDATE feed_visits SET nextAt = ?, attemptDay = ?, attempts = CASE WHEN attemptDay = ? THEN attempts + 1 ELSE 1 END, posts = CASE WHEN attemptDay = ? THEN posts ELSE 0 END WHERE companionId = ? AND nextAt = ? AND (attemptDay IS NOT ? OR attempts < ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholders are positional, so day is bound separately at parameters 2, 3, 4 and 7.
        _stmt.bindLong(_argIndex, next)
        _argIndex = 2
        _stmt.bindLong(_argIndex, day)
        _argIndex = 3
        _stmt.bindLong(_argIndex, day)
        _argIndex = 4
        _stmt.bindLong(_argIndex, day)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _argIndex = 6
        _stmt.bindLong(_argIndex, expected)
        _argIndex = 7
        _stmt.bindLong(_argIndex, day)
        _argIndex = 8
        _stmt.bindLong(_argIndex, maximum.toLong())
        _stmt.step()
        return@performSuspending getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun posted(
    id: Long,
    expected: Long,
    day: Long,
  ): Int {
    // Counts a post only while the row is still in the slot the caller claimed, meaning the same
    // nextAt and attemptDay. Because posts must be below 1, at most one post is recorded per
    // attempt day. The first call returns 1, and later calls return 0 until `claim` moves to a new
    // day and resets posts.
    val _sql: String = "UPDATE feed_visits SET posts = posts + 1 WHERE companionId = ? AND nextAt = ? AND attemptDay = ? AND posts < 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, expected)
        _argIndex = 3
        _stmt.bindLong(_argIndex, day)
        _stmt.step()
        return@performSuspending getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to Long or Int.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
