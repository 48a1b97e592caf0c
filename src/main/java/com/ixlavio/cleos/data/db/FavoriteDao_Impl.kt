package com.ixlavio.cleos.data.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getLastInsertedRowId
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  public override suspend fun forCompanion(companionId: Long): List<FavoriteEntity> {
    val _sql: String = "SELECT * FROM favorites WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfParts: Int = getColumnIndexOrThrow(_stmt, "parts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpParts: String
          _tmpParts = _stmt.getText(_columnIndexOfParts)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpRemovedAt: Long?
          if (_stmt.isNull(_columnIndexOfRemovedAt)) {
            _tmpRemovedAt = null
          } else {
            _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
          }
          _item = FavoriteEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpSourceKey,_tmpParts,_tmpCreatedAt,_tmpNote,_tmpRemovedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<FavoriteEntity> {
    val _sql: String = "SELECT * FROM favorites"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfParts: Int = getColumnIndexOrThrow(_stmt, "parts")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpParts: String
          _tmpParts = _stmt.getText(_columnIndexOfParts)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpRemovedAt: Long?
          if (_stmt.isNull(_columnIndexOfRemovedAt)) {
            _tmpRemovedAt = null
          } else {
            _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
          }
          _item = FavoriteEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpSourceKey,_tmpParts,_tmpCreatedAt,_tmpNote,_tmpRemovedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFor(companionId: Long): Unit {
    val _sql: String = "DELETE FROM favorites WHERE companionId = ?"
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

  public override suspend fun insert(favorite: FavoriteEntity): Long {
    val _sql: String = "INSERT INTO favorites (id, companionId, conversationId, sourceKey, parts, createdAt, note, removedAt) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, favorite.id)
        _stmt.bindLong(2, favorite.companionId)
        _stmt.bindLong(3, favorite.conversationId)
        _stmt.bindText(4, favorite.sourceKey)
        _stmt.bindText(5, favorite.parts)
        _stmt.bindLong(6, favorite.createdAt)
        _stmt.bindText(7, favorite.note)
        val _tmpRemovedAt: Long? = favorite.removedAt
        if (_tmpRemovedAt == null) _stmt.bindNull(8) else _stmt.bindLong(8, _tmpRemovedAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
      getLastInsertedRowId(_connection)
    }
  }

  public override fun observeAll(): Flow<List<FavoriteEntity>> {
    val _sql: String = "SELECT * FROM favorites WHERE removedAt IS NULL ORDER BY createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        while (_stmt.step()) _result.add(readRow(_stmt))
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: Long): Flow<FavoriteEntity?> {
    val _sql: String = "SELECT * FROM favorites WHERE id = ?"
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        if (_stmt.step()) readRow(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bySource(sourceKey: String): FavoriteEntity? {
    val _sql: String = "SELECT * FROM favorites WHERE sourceKey = ? AND removedAt IS NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sourceKey)
        if (_stmt.step()) readRow(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun note(id: Long, note: String): Unit {
    val _sql: String = "UPDATE favorites SET note = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, note)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** The row the statement stands on, by column name. */
  private fun readRow(_stmt: SQLiteStatement): FavoriteEntity {
    val _removedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
    return FavoriteEntity(
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "companionId")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "conversationId")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceKey")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "parts")),
      _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
      _stmt.getText(getColumnIndexOrThrow(_stmt, "note")),
      if (_stmt.isNull(_removedAt)) null else _stmt.getLong(_removedAt),
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
