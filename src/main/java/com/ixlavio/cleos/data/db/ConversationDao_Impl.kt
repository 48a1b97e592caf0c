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
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfConversationEntity = object : EntityInsertAdapter<ConversationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `conversations` (`id`,`title`,`createdAt`,`updatedAt`,`companionId`,`recap`,`recapUntilAt`,`recapUntilId`,`followUpMessageId`,`followUpAt`,`importSource`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAt)
        statement.bindLong(5, entity.companionId)
        val _tmpRecap: String? = entity.recap
        if (_tmpRecap == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRecap)
        }
        val _tmpRecapUntilAt: Long? = entity.recapUntilAt
        if (_tmpRecapUntilAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpRecapUntilAt)
        }
        val _tmpRecapUntilId: Long? = entity.recapUntilId
        if (_tmpRecapUntilId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpRecapUntilId)
        }
        val _tmpFollowUpMessageId: Long? = entity.followUpMessageId
        if (_tmpFollowUpMessageId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpFollowUpMessageId)
        }
        val _tmpFollowUpAt: Long? = entity.followUpAt
        if (_tmpFollowUpAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpFollowUpAt)
        }
        val _tmpImportSource: String? = entity.importSource
        if (_tmpImportSource == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpImportSource)
        }
      }
    }
  }

  public override suspend fun get(id: Long): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRecap: Int = getColumnIndexOrThrow(_stmt, "recap")
        val _columnIndexOfRecapUntilAt: Int = getColumnIndexOrThrow(_stmt, "recapUntilAt")
        val _columnIndexOfRecapUntilId: Int = getColumnIndexOrThrow(_stmt, "recapUntilId")
        val _columnIndexOfFollowUpMessageId: Int = getColumnIndexOrThrow(_stmt, "followUpMessageId")
        val _columnIndexOfFollowUpAt: Int = getColumnIndexOrThrow(_stmt, "followUpAt")
        val _columnIndexOfImportSource: Int = getColumnIndexOrThrow(_stmt, "importSource")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRecap: String?
          if (_stmt.isNull(_columnIndexOfRecap)) {
            _tmpRecap = null
          } else {
            _tmpRecap = _stmt.getText(_columnIndexOfRecap)
          }
          val _tmpRecapUntilAt: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilAt)) {
            _tmpRecapUntilAt = null
          } else {
            _tmpRecapUntilAt = _stmt.getLong(_columnIndexOfRecapUntilAt)
          }
          val _tmpRecapUntilId: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilId)) {
            _tmpRecapUntilId = null
          } else {
            _tmpRecapUntilId = _stmt.getLong(_columnIndexOfRecapUntilId)
          }
          val _tmpFollowUpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpMessageId)) {
            _tmpFollowUpMessageId = null
          } else {
            _tmpFollowUpMessageId = _stmt.getLong(_columnIndexOfFollowUpMessageId)
          }
          val _tmpFollowUpAt: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpAt)) {
            _tmpFollowUpAt = null
          } else {
            _tmpFollowUpAt = _stmt.getLong(_columnIndexOfFollowUpAt)
          }
          val _tmpImportSource: String?
          if (_stmt.isNull(_columnIndexOfImportSource)) {
            _tmpImportSource = null
          } else {
            _tmpImportSource = _stmt.getText(_columnIndexOfImportSource)
          }
          _result = ConversationEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompanionId,_tmpRecap,_tmpRecapUntilAt,_tmpRecapUntilId,_tmpFollowUpMessageId,_tmpFollowUpAt,_tmpImportSource)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: Long): Flow<ConversationEntity?> {
    val _sql: String = "SELECT * FROM conversations WHERE id = ?"
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRecap: Int = getColumnIndexOrThrow(_stmt, "recap")
        val _columnIndexOfRecapUntilAt: Int = getColumnIndexOrThrow(_stmt, "recapUntilAt")
        val _columnIndexOfRecapUntilId: Int = getColumnIndexOrThrow(_stmt, "recapUntilId")
        val _columnIndexOfFollowUpMessageId: Int = getColumnIndexOrThrow(_stmt, "followUpMessageId")
        val _columnIndexOfFollowUpAt: Int = getColumnIndexOrThrow(_stmt, "followUpAt")
        val _columnIndexOfImportSource: Int = getColumnIndexOrThrow(_stmt, "importSource")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRecap: String?
          if (_stmt.isNull(_columnIndexOfRecap)) {
            _tmpRecap = null
          } else {
            _tmpRecap = _stmt.getText(_columnIndexOfRecap)
          }
          val _tmpRecapUntilAt: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilAt)) {
            _tmpRecapUntilAt = null
          } else {
            _tmpRecapUntilAt = _stmt.getLong(_columnIndexOfRecapUntilAt)
          }
          val _tmpRecapUntilId: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilId)) {
            _tmpRecapUntilId = null
          } else {
            _tmpRecapUntilId = _stmt.getLong(_columnIndexOfRecapUntilId)
          }
          val _tmpFollowUpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpMessageId)) {
            _tmpFollowUpMessageId = null
          } else {
            _tmpFollowUpMessageId = _stmt.getLong(_columnIndexOfFollowUpMessageId)
          }
          val _tmpFollowUpAt: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpAt)) {
            _tmpFollowUpAt = null
          } else {
            _tmpFollowUpAt = _stmt.getLong(_columnIndexOfFollowUpAt)
          }
          val _tmpImportSource: String?
          if (_stmt.isNull(_columnIndexOfImportSource)) {
            _tmpImportSource = null
          } else {
            _tmpImportSource = _stmt.getText(_columnIndexOfImportSource)
          }
          _result = ConversationEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompanionId,_tmpRecap,_tmpRecapUntilAt,_tmpRecapUntilId,_tmpFollowUpMessageId,_tmpFollowUpAt,_tmpImportSource)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<ConversationEntity> {
    val _sql: String = "SELECT * FROM conversations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRecap: Int = getColumnIndexOrThrow(_stmt, "recap")
        val _columnIndexOfRecapUntilAt: Int = getColumnIndexOrThrow(_stmt, "recapUntilAt")
        val _columnIndexOfRecapUntilId: Int = getColumnIndexOrThrow(_stmt, "recapUntilId")
        val _columnIndexOfFollowUpMessageId: Int = getColumnIndexOrThrow(_stmt, "followUpMessageId")
        val _columnIndexOfFollowUpAt: Int = getColumnIndexOrThrow(_stmt, "followUpAt")
        val _columnIndexOfImportSource: Int = getColumnIndexOrThrow(_stmt, "importSource")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRecap: String?
          if (_stmt.isNull(_columnIndexOfRecap)) {
            _tmpRecap = null
          } else {
            _tmpRecap = _stmt.getText(_columnIndexOfRecap)
          }
          val _tmpRecapUntilAt: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilAt)) {
            _tmpRecapUntilAt = null
          } else {
            _tmpRecapUntilAt = _stmt.getLong(_columnIndexOfRecapUntilAt)
          }
          val _tmpRecapUntilId: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilId)) {
            _tmpRecapUntilId = null
          } else {
            _tmpRecapUntilId = _stmt.getLong(_columnIndexOfRecapUntilId)
          }
          val _tmpFollowUpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpMessageId)) {
            _tmpFollowUpMessageId = null
          } else {
            _tmpFollowUpMessageId = _stmt.getLong(_columnIndexOfFollowUpMessageId)
          }
          val _tmpFollowUpAt: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpAt)) {
            _tmpFollowUpAt = null
          } else {
            _tmpFollowUpAt = _stmt.getLong(_columnIndexOfFollowUpAt)
          }
          val _tmpImportSource: String?
          if (_stmt.isNull(_columnIndexOfImportSource)) {
            _tmpImportSource = null
          } else {
            _tmpImportSource = _stmt.getText(_columnIndexOfImportSource)
          }
          _item = ConversationEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompanionId,_tmpRecap,_tmpRecapUntilAt,_tmpRecapUntilId,_tmpFollowUpMessageId,_tmpFollowUpAt,_tmpImportSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFor(companionId: Long): Flow<List<ConversationEntity>> {
    val _sql: String = "SELECT *, (SELECT COUNT(*) FROM messages WHERE messages.conversationId = conversations.id) AS messageCount FROM conversations WHERE companionId = ? ORDER BY updatedAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("conversations", "messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRecap: Int = getColumnIndexOrThrow(_stmt, "recap")
        val _columnIndexOfRecapUntilAt: Int = getColumnIndexOrThrow(_stmt, "recapUntilAt")
        val _columnIndexOfRecapUntilId: Int = getColumnIndexOrThrow(_stmt, "recapUntilId")
        val _columnIndexOfFollowUpMessageId: Int = getColumnIndexOrThrow(_stmt, "followUpMessageId")
        val _columnIndexOfFollowUpAt: Int = getColumnIndexOrThrow(_stmt, "followUpAt")
        val _columnIndexOfImportSource: Int = getColumnIndexOrThrow(_stmt, "importSource")
        val _columnIndexOfMessageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRecap: String?
          if (_stmt.isNull(_columnIndexOfRecap)) {
            _tmpRecap = null
          } else {
            _tmpRecap = _stmt.getText(_columnIndexOfRecap)
          }
          val _tmpRecapUntilAt: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilAt)) {
            _tmpRecapUntilAt = null
          } else {
            _tmpRecapUntilAt = _stmt.getLong(_columnIndexOfRecapUntilAt)
          }
          val _tmpRecapUntilId: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilId)) {
            _tmpRecapUntilId = null
          } else {
            _tmpRecapUntilId = _stmt.getLong(_columnIndexOfRecapUntilId)
          }
          val _tmpFollowUpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpMessageId)) {
            _tmpFollowUpMessageId = null
          } else {
            _tmpFollowUpMessageId = _stmt.getLong(_columnIndexOfFollowUpMessageId)
          }
          val _tmpFollowUpAt: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpAt)) {
            _tmpFollowUpAt = null
          } else {
            _tmpFollowUpAt = _stmt.getLong(_columnIndexOfFollowUpAt)
          }
          val _tmpImportSource: String?
          if (_stmt.isNull(_columnIndexOfImportSource)) {
            _tmpImportSource = null
          } else {
            _tmpImportSource = _stmt.getText(_columnIndexOfImportSource)
          }
          _item = ConversationEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompanionId,_tmpRecap,_tmpRecapUntilAt,_tmpRecapUntilId,_tmpFollowUpMessageId,_tmpFollowUpAt,_tmpImportSource,_stmt.getLong(_columnIndexOfMessageCount).toInt())
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestFor(companionId: Long): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversations WHERE companionId = ? ORDER BY updatedAt DESC, id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRecap: Int = getColumnIndexOrThrow(_stmt, "recap")
        val _columnIndexOfRecapUntilAt: Int = getColumnIndexOrThrow(_stmt, "recapUntilAt")
        val _columnIndexOfRecapUntilId: Int = getColumnIndexOrThrow(_stmt, "recapUntilId")
        val _columnIndexOfFollowUpMessageId: Int = getColumnIndexOrThrow(_stmt, "followUpMessageId")
        val _columnIndexOfFollowUpAt: Int = getColumnIndexOrThrow(_stmt, "followUpAt")
        val _columnIndexOfImportSource: Int = getColumnIndexOrThrow(_stmt, "importSource")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRecap: String?
          if (_stmt.isNull(_columnIndexOfRecap)) {
            _tmpRecap = null
          } else {
            _tmpRecap = _stmt.getText(_columnIndexOfRecap)
          }
          val _tmpRecapUntilAt: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilAt)) {
            _tmpRecapUntilAt = null
          } else {
            _tmpRecapUntilAt = _stmt.getLong(_columnIndexOfRecapUntilAt)
          }
          val _tmpRecapUntilId: Long?
          if (_stmt.isNull(_columnIndexOfRecapUntilId)) {
            _tmpRecapUntilId = null
          } else {
            _tmpRecapUntilId = _stmt.getLong(_columnIndexOfRecapUntilId)
          }
          val _tmpFollowUpMessageId: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpMessageId)) {
            _tmpFollowUpMessageId = null
          } else {
            _tmpFollowUpMessageId = _stmt.getLong(_columnIndexOfFollowUpMessageId)
          }
          val _tmpFollowUpAt: Long?
          if (_stmt.isNull(_columnIndexOfFollowUpAt)) {
            _tmpFollowUpAt = null
          } else {
            _tmpFollowUpAt = _stmt.getLong(_columnIndexOfFollowUpAt)
          }
          val _tmpImportSource: String?
          if (_stmt.isNull(_columnIndexOfImportSource)) {
            _tmpImportSource = null
          } else {
            _tmpImportSource = _stmt.getText(_columnIndexOfImportSource)
          }
          _result = ConversationEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompanionId,_tmpRecap,_tmpRecapUntilAt,_tmpRecapUntilId,_tmpFollowUpMessageId,_tmpFollowUpAt,_tmpImportSource)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun idsFor(companionId: Long): List<Long> {
    val _sql: String = "SELECT id FROM conversations WHERE companionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(conversation: ConversationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfConversationEntity.insertAndReturnId(_connection, conversation)
    _result
  }

  public override suspend fun touch(id: Long, at: Long): Unit {
    val _sql: String = "UPDATE conversations SET updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rename(id: Long, title: String): Unit {
    val _sql: String = "UPDATE conversations SET title = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun invalidateDeletedHistory(id: Long): Unit {
    val _sql: String = "UPDATE conversations SET recap = NULL, recapUntilAt = NULL, recapUntilId = NULL WHERE id = ?"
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

  public override suspend fun hasImport(companionId: Long, source: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM conversations WHERE companionId = ? AND importSource = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Boolean
          _tmp = _stmt.getLong(0).toInt() != 0
          _result = _tmp
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun importSources(companionId: Long): List<String> {
    val _sql: String = "SELECT importSource FROM conversations WHERE companionId = ? AND importSource IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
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
