package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DiaryDao_Impl(
  __db: RoomDatabase,
) : DiaryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDiaryEntryEntity: EntityInsertAdapter<DiaryEntryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDiaryEntryEntity = object : EntityInsertAdapter<DiaryEntryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `diary_entries` (`id`,`day`,`title`,`blocks`,`createdAt`,`updatedAt`,`author`,`secret`,`companionId`,`publicHint`,`secretShared`,`sharedExcerpt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DiaryEntryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.day)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.blocks)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
        statement.bindText(7, entity.author)
        statement.bindLong(8, if (entity.secret) 1L else 0L)
        val _tmpCompanionId: Long? = entity.companionId
        if (_tmpCompanionId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCompanionId)
        }
        statement.bindText(10, entity.publicHint)
        statement.bindLong(11, if (entity.secretShared) 1L else 0L)
        statement.bindText(12, entity.sharedExcerpt)
      }
    }
  }

  public override suspend fun save(entry: DiaryEntryEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDiaryEntryEntity.insertAndReturnId(_connection, entry)
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM diary_entries WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<DiaryEntryEntity>> {
    val _sql: String = "SELECT * FROM diary_entries ORDER BY day DESC, createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("diary_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocks: Int = getColumnIndexOrThrow(_stmt, "blocks")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPublicHint: Int = getColumnIndexOrThrow(_stmt, "publicHint")
        val _columnIndexOfSecretShared: Int = getColumnIndexOrThrow(_stmt, "secretShared")
        val _columnIndexOfSharedExcerpt: Int = getColumnIndexOrThrow(_stmt, "sharedExcerpt")
        val _result: MutableList<DiaryEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiaryEntryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocks: String
          _tmpBlocks = _stmt.getText(_columnIndexOfBlocks)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSecret: Boolean
          _tmpSecret = _stmt.getLong(_columnIndexOfSecret).toInt() != 0
          val _tmpCompanionId: Long?
          if (_stmt.isNull(_columnIndexOfCompanionId)) {
            _tmpCompanionId = null
          } else {
            _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          }
          val _tmpPublicHint: String
          _tmpPublicHint = _stmt.getText(_columnIndexOfPublicHint)
          val _tmpSecretShared: Boolean
          _tmpSecretShared = _stmt.getLong(_columnIndexOfSecretShared).toInt() != 0
          val _tmpSharedExcerpt: String
          _tmpSharedExcerpt = _stmt.getText(_columnIndexOfSharedExcerpt)
          _item = DiaryEntryEntity(_tmpId,_tmpDay,_tmpTitle,_tmpBlocks,_tmpCreatedAt,_tmpUpdatedAt,_tmpAuthor,_tmpSecret,_tmpCompanionId,_tmpPublicHint,_tmpSecretShared,_tmpSharedExcerpt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<DiaryEntryEntity> {
    val _sql: String = "SELECT * FROM diary_entries"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocks: Int = getColumnIndexOrThrow(_stmt, "blocks")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPublicHint: Int = getColumnIndexOrThrow(_stmt, "publicHint")
        val _columnIndexOfSecretShared: Int = getColumnIndexOrThrow(_stmt, "secretShared")
        val _columnIndexOfSharedExcerpt: Int = getColumnIndexOrThrow(_stmt, "sharedExcerpt")
        val _result: MutableList<DiaryEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiaryEntryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocks: String
          _tmpBlocks = _stmt.getText(_columnIndexOfBlocks)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSecret: Boolean
          _tmpSecret = _stmt.getLong(_columnIndexOfSecret).toInt() != 0
          val _tmpCompanionId: Long?
          if (_stmt.isNull(_columnIndexOfCompanionId)) {
            _tmpCompanionId = null
          } else {
            _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          }
          val _tmpPublicHint: String
          _tmpPublicHint = _stmt.getText(_columnIndexOfPublicHint)
          val _tmpSecretShared: Boolean
          _tmpSecretShared = _stmt.getLong(_columnIndexOfSecretShared).toInt() != 0
          val _tmpSharedExcerpt: String
          _tmpSharedExcerpt = _stmt.getText(_columnIndexOfSharedExcerpt)
          _item = DiaryEntryEntity(_tmpId,_tmpDay,_tmpTitle,_tmpBlocks,_tmpCreatedAt,_tmpUpdatedAt,_tmpAuthor,_tmpSecret,_tmpCompanionId,_tmpPublicHint,_tmpSecretShared,_tmpSharedExcerpt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): DiaryEntryEntity? {
    val _sql: String = "SELECT * FROM diary_entries WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocks: Int = getColumnIndexOrThrow(_stmt, "blocks")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPublicHint: Int = getColumnIndexOrThrow(_stmt, "publicHint")
        val _columnIndexOfSecretShared: Int = getColumnIndexOrThrow(_stmt, "secretShared")
        val _columnIndexOfSharedExcerpt: Int = getColumnIndexOrThrow(_stmt, "sharedExcerpt")
        val _result: DiaryEntryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocks: String
          _tmpBlocks = _stmt.getText(_columnIndexOfBlocks)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSecret: Boolean
          _tmpSecret = _stmt.getLong(_columnIndexOfSecret).toInt() != 0
          val _tmpCompanionId: Long?
          if (_stmt.isNull(_columnIndexOfCompanionId)) {
            _tmpCompanionId = null
          } else {
            _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          }
          val _tmpPublicHint: String
          _tmpPublicHint = _stmt.getText(_columnIndexOfPublicHint)
          val _tmpSecretShared: Boolean
          _tmpSecretShared = _stmt.getLong(_columnIndexOfSecretShared).toInt() != 0
          val _tmpSharedExcerpt: String
          _tmpSharedExcerpt = _stmt.getText(_columnIndexOfSharedExcerpt)
          _result = DiaryEntryEntity(_tmpId,_tmpDay,_tmpTitle,_tmpBlocks,_tmpCreatedAt,_tmpUpdatedAt,_tmpAuthor,_tmpSecret,_tmpCompanionId,_tmpPublicHint,_tmpSecretShared,_tmpSharedExcerpt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recent(allowUserDiary: Boolean, companionId: Long, limit: Int): List<DiaryEntryEntity> {
    val _sql: String = "SELECT * FROM diary_entries WHERE (author = 'ai' AND companionId = ?) OR (? = 1 AND author <> 'ai') ORDER BY day DESC, createdAt DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _argIndex = 2
        val _tmpAllowUserDiaryInt: Int = if (allowUserDiary) 1 else 0
        _stmt.bindLong(_argIndex, _tmpAllowUserDiaryInt.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBlocks: Int = getColumnIndexOrThrow(_stmt, "blocks")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPublicHint: Int = getColumnIndexOrThrow(_stmt, "publicHint")
        val _columnIndexOfSecretShared: Int = getColumnIndexOrThrow(_stmt, "secretShared")
        val _columnIndexOfSharedExcerpt: Int = getColumnIndexOrThrow(_stmt, "sharedExcerpt")
        val _result: MutableList<DiaryEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DiaryEntryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBlocks: String
          _tmpBlocks = _stmt.getText(_columnIndexOfBlocks)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpSecret: Boolean
          _tmpSecret = _stmt.getLong(_columnIndexOfSecret).toInt() != 0
          val _tmpCompanionId: Long?
          if (_stmt.isNull(_columnIndexOfCompanionId)) {
            _tmpCompanionId = null
          } else {
            _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          }
          val _tmpPublicHint: String
          _tmpPublicHint = _stmt.getText(_columnIndexOfPublicHint)
          val _tmpSecretShared: Boolean
          _tmpSecretShared = _stmt.getLong(_columnIndexOfSecretShared).toInt() != 0
          val _tmpSharedExcerpt: String
          _tmpSharedExcerpt = _stmt.getText(_columnIndexOfSharedExcerpt)
          _item = DiaryEntryEntity(_tmpId,_tmpDay,_tmpTitle,_tmpBlocks,_tmpCreatedAt,_tmpUpdatedAt,_tmpAuthor,_tmpSecret,_tmpCompanionId,_tmpPublicHint,_tmpSecretShared,_tmpSharedExcerpt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWrittenBy(companionId: Long): Unit {
    val _sql: String = "DELETE FROM diary_entries WHERE author = 'ai' AND companionId = ?"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
