package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WakeDao_Impl(
  __db: RoomDatabase,
) : WakeDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWakeEntity: EntityInsertAdapter<WakeEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWakeEntity = object : EntityInsertAdapter<WakeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `wakes` (`id`,`companionId`,`at`,`outcome`,`detail`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WakeEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.at)
        statement.bindText(4, entity.outcome)
        statement.bindText(5, entity.detail)
      }
    }
  }

  public override suspend fun insert(wake: WakeEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfWakeEntity.insertAndReturnId(_connection, wake)
    _result
  }

  public override fun observeLatest(companionId: Long): Flow<WakeEntity?> {
    val _sql: String =
        "SELECT * FROM wakes WHERE companionId = ? ORDER BY at DESC, id DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("wakes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: WakeEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _result = WakeEntity(
            id = _tmpId,
            companionId = _tmpCompanionId,
            at = _tmpAt,
            outcome = _tmpOutcome,
            detail = _tmpDetail,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sentSince(companionId: Long, since: Long): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM wakes WHERE companionId = ? AND outcome = 'sent' AND at > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _result: Int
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

  public override suspend fun prune(companionId: Long, keep: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "DELETE FROM wakes WHERE companionId = ? AND id NOT IN (SELECT id FROM wakes WHERE companionId = ? ORDER BY at DESC, id DESC LIMIT ?) AND id NOT IN (SELECT id FROM wakes WHERE companionId = ? AND outcome = 'sent' ORDER BY at DESC, id DESC LIMIT 2)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, companionId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, companionId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, keep.toLong())
      _argIndex = 4
      _stmt.bindLong(_argIndex, companionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wakes"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
