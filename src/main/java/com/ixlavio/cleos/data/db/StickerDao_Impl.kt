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
public class StickerDao_Impl(
  __db: RoomDatabase,
) : StickerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStickerEntity: EntityInsertAdapter<StickerEntity>

  private val __updateAdapterOfStickerEntity: EntityDeleteOrUpdateAdapter<StickerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfStickerEntity = object : EntityInsertAdapter<StickerEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `stickers` (`id`,`name`,`description`,`file`,`width`,`height`,`animated`,`aliases`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StickerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.file)
        statement.bindLong(5, entity.width.toLong())
        statement.bindLong(6, entity.height.toLong())
        val _tmpAnimatedInt: Int = if (entity.animated) 1 else 0
        statement.bindLong(7, _tmpAnimatedInt.toLong())
        statement.bindText(8, entity.aliases)
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.__updateAdapterOfStickerEntity = object : EntityDeleteOrUpdateAdapter<StickerEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `stickers` SET `id` = ?,`name` = ?,`description` = ?,`file` = ?,`width` = ?,`height` = ?,`animated` = ?,`aliases` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StickerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.file)
        statement.bindLong(5, entity.width.toLong())
        statement.bindLong(6, entity.height.toLong())
        val _tmpAnimatedInt: Int = if (entity.animated) 1 else 0
        statement.bindLong(7, _tmpAnimatedInt.toLong())
        statement.bindText(8, entity.aliases)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.id)
      }
    }
  }

  public override fun observeAll(): Flow<List<StickerEntity>> {
    val _sql: String = "SELECT * FROM stickers ORDER BY createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("stickers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "animated")
        val _columnIndexOfAliases: Int = getColumnIndexOrThrow(_stmt, "aliases")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<StickerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StickerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpAnimated: Boolean
          _tmpAnimated = _stmt.getLong(_columnIndexOfAnimated).toInt() != 0
          val _tmpAliases: String
          _tmpAliases = _stmt.getText(_columnIndexOfAliases)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = StickerEntity(_tmpId,_tmpName,_tmpDescription,_tmpFile,_tmpWidth,_tmpHeight,_tmpAnimated,_tmpAliases,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<StickerEntity> {
    val _sql: String = "SELECT * FROM stickers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "animated")
        val _columnIndexOfAliases: Int = getColumnIndexOrThrow(_stmt, "aliases")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<StickerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StickerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpAnimated: Boolean
          _tmpAnimated = _stmt.getLong(_columnIndexOfAnimated).toInt() != 0
          val _tmpAliases: String
          _tmpAliases = _stmt.getText(_columnIndexOfAliases)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = StickerEntity(_tmpId,_tmpName,_tmpDescription,_tmpFile,_tmpWidth,_tmpHeight,_tmpAnimated,_tmpAliases,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): StickerEntity? {
    val _sql: String = "SELECT * FROM stickers WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfAnimated: Int = getColumnIndexOrThrow(_stmt, "animated")
        val _columnIndexOfAliases: Int = getColumnIndexOrThrow(_stmt, "aliases")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: StickerEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpAnimated: Boolean
          _tmpAnimated = _stmt.getLong(_columnIndexOfAnimated).toInt() != 0
          val _tmpAliases: String
          _tmpAliases = _stmt.getText(_columnIndexOfAliases)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = StickerEntity(_tmpId,_tmpName,_tmpDescription,_tmpFile,_tmpWidth,_tmpHeight,_tmpAnimated,_tmpAliases,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(sticker: StickerEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfStickerEntity.insertAndReturnId(_connection, sticker)
    _result
  }

  public override suspend fun update(sticker: StickerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfStickerEntity.handle(_connection, sticker)
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM stickers WHERE id = ?"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
