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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WorldSerialDao_Impl(
  __db: RoomDatabase,
) : WorldSerialDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWorldSerialEntity: EntityInsertAdapter<WorldSerialEntity>

  private val __updateAdapterOfWorldSerialEntity: EntityDeleteOrUpdateAdapter<WorldSerialEntity>

  private val __insertAdapterOfWorldSerialChapterEntity_REPLACE: EntityInsertAdapter<WorldSerialChapterEntity>

  private val __insertAdapterOfWorldSerialEntity_REPLACE: EntityInsertAdapter<WorldSerialEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWorldSerialEntity = object : EntityInsertAdapter<WorldSerialEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_serials` (`id`,`companionId`,`title`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldSerialEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
      }
    }
    this.__updateAdapterOfWorldSerialEntity = object : EntityDeleteOrUpdateAdapter<WorldSerialEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `world_serials` SET `id` = ?,`companionId` = ?,`title` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldSerialEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
        statement.bindLong(6, entity.id)
      }
    }
    this.__insertAdapterOfWorldSerialChapterEntity_REPLACE = object : EntityInsertAdapter<WorldSerialChapterEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_serial_chapters` (`writingId`,`serialId`,`position`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldSerialChapterEntity) {
        statement.bindLong(1, entity.writingId)
        statement.bindLong(2, entity.serialId)
        statement.bindLong(3, entity.position.toLong())
      }
    }
    this.__insertAdapterOfWorldSerialEntity_REPLACE = object : EntityInsertAdapter<WorldSerialEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_serials` (`id`,`companionId`,`title`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldSerialEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.createdAt)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  public override fun observe(owner: Long): Flow<List<WorldSerialEntity>> {
    val _sql: String = "SELECT * FROM world_serials WHERE companionId = ? ORDER BY createdAt"
    return createFlow(__db, false, arrayOf("world_serials")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WorldSerialEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldSerialEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = WorldSerialEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeChapters(owner: Long): Flow<List<WorldSerialChapterEntity>> {
    val _sql: String = "SELECT c.* FROM world_serial_chapters c JOIN world_serials s ON c.serialId = s.id WHERE s.companionId = ? ORDER BY c.serialId, c.position"
    return createFlow(__db, false, arrayOf("world_serial_chapters", "world_serials")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfWritingId: Int = getColumnIndexOrThrow(_stmt, "writingId")
        val _columnIndexOfSerialId: Int = getColumnIndexOrThrow(_stmt, "serialId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<WorldSerialChapterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldSerialChapterEntity
          val _tmpWritingId: Long
          _tmpWritingId = _stmt.getLong(_columnIndexOfWritingId)
          val _tmpSerialId: Long
          _tmpSerialId = _stmt.getLong(_columnIndexOfSerialId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = WorldSerialChapterEntity(_tmpWritingId,_tmpSerialId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun chapters(id: Long): List<WorldSerialChapterEntity> {
    val _sql: String = "SELECT * FROM world_serial_chapters WHERE serialId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfWritingId: Int = getColumnIndexOrThrow(_stmt, "writingId")
        val _columnIndexOfSerialId: Int = getColumnIndexOrThrow(_stmt, "serialId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<WorldSerialChapterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldSerialChapterEntity
          val _tmpWritingId: Long
          _tmpWritingId = _stmt.getLong(_columnIndexOfWritingId)
          val _tmpSerialId: Long
          _tmpSerialId = _stmt.getLong(_columnIndexOfSerialId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = WorldSerialChapterEntity(_tmpWritingId,_tmpSerialId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<WorldSerialEntity> {
    val _sql: String = "SELECT * FROM world_serials ORDER BY companionId, createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WorldSerialEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldSerialEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = WorldSerialEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allChapters(): List<WorldSerialChapterEntity> {
    val _sql: String = "SELECT * FROM world_serial_chapters"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfWritingId: Int = getColumnIndexOrThrow(_stmt, "writingId")
        val _columnIndexOfSerialId: Int = getColumnIndexOrThrow(_stmt, "serialId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<WorldSerialChapterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldSerialChapterEntity
          val _tmpWritingId: Long
          _tmpWritingId = _stmt.getLong(_columnIndexOfWritingId)
          val _tmpSerialId: Long
          _tmpSerialId = _stmt.getLong(_columnIndexOfSerialId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = WorldSerialChapterEntity(_tmpWritingId,_tmpSerialId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(row: WorldSerialEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldSerialEntity.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun update(row: WorldSerialEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorldSerialEntity.handle(_connection, row)
  }

  public override suspend fun get(id: Long): WorldSerialEntity? {
    val _sql: String = "SELECT * FROM world_serials WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WorldSerialEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = WorldSerialEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long, owner: Long): Unit {
    val _sql: String = "DELETE FROM world_serials WHERE id = ? AND companionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearChapters(id: Long): Unit {
    val _sql: String = "DELETE FROM world_serial_chapters WHERE serialId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertChapters(rows: List<WorldSerialChapterEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldSerialChapterEntity_REPLACE.insert(_connection, rows)
  }

  public override suspend fun membership(id: Long): WorldSerialChapterEntity? {
    val _sql: String = "SELECT * FROM world_serial_chapters WHERE writingId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfWritingId: Int = getColumnIndexOrThrow(_stmt, "writingId")
        val _columnIndexOfSerialId: Int = getColumnIndexOrThrow(_stmt, "serialId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: WorldSerialChapterEntity?
        if (_stmt.step()) {
          val _tmpWritingId: Long
          _tmpWritingId = _stmt.getLong(_columnIndexOfWritingId)
          val _tmpSerialId: Long
          _tmpSerialId = _stmt.getLong(_columnIndexOfSerialId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _result = WorldSerialChapterEntity(_tmpWritingId,_tmpSerialId,_tmpPosition)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertAll(rows: List<WorldSerialEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldSerialEntity_REPLACE.insert(_connection, rows)
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM world_serials"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllChapters(): Unit {
    val _sql: String = "DELETE FROM world_serial_chapters"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
