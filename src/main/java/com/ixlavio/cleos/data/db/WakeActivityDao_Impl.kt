package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WakeActivityDao_Impl(
  __db: RoomDatabase,
) : WakeActivityDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWakeActivityEntity: EntityInsertAdapter<WakeActivityEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWakeActivityEntity = object : EntityInsertAdapter<WakeActivityEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `wake_activities` (`id`,`companionId`,`conversationId`,`source`,`startedAt`,`finishedAt`,`status`,`phase`,`requests`,`toolCalls`,`toolSummary`,`sent`,`detail`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WakeActivityEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        val _tmpConversationId: Long? = entity.conversationId
        if (_tmpConversationId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpConversationId)
        }
        statement.bindText(4, entity.source)
        statement.bindLong(5, entity.startedAt)
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpFinishedAt)
        }
        statement.bindText(7, entity.status)
        statement.bindText(8, entity.phase)
        statement.bindLong(9, entity.requests.toLong())
        statement.bindLong(10, entity.toolCalls.toLong())
        statement.bindText(11, entity.toolSummary)
        statement.bindLong(12, entity.sent.toLong())
        statement.bindText(13, entity.detail)
      }
    }
  }

  public override suspend fun insert(activity: WakeActivityEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWakeActivityEntity.insertAndReturnId(_connection, activity)
    _result
  }

  public override fun observe(id: Long): Flow<List<WakeActivityEntity>> {
    val _sql: String = "SELECT * FROM wake_activities WHERE companionId = ? ORDER BY startedAt DESC, id DESC LIMIT 30"
    return createFlow(__db, false, arrayOf("wake_activities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfRequests: Int = getColumnIndexOrThrow(_stmt, "requests")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfToolSummary: Int = getColumnIndexOrThrow(_stmt, "toolSummary")
        val _columnIndexOfSent: Int = getColumnIndexOrThrow(_stmt, "sent")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<WakeActivityEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WakeActivityEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpRequests: Int
          _tmpRequests = _stmt.getLong(_columnIndexOfRequests).toInt()
          val _tmpToolCalls: Int
          _tmpToolCalls = _stmt.getLong(_columnIndexOfToolCalls).toInt()
          val _tmpToolSummary: String
          _tmpToolSummary = _stmt.getText(_columnIndexOfToolSummary)
          val _tmpSent: Int
          _tmpSent = _stmt.getLong(_columnIndexOfSent).toInt()
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _item = WakeActivityEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpSource,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpPhase,_tmpRequests,_tmpToolCalls,_tmpToolSummary,_tmpSent,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: Long): WakeActivityEntity? {
    val _sql: String = "SELECT * FROM wake_activities WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfRequests: Int = getColumnIndexOrThrow(_stmt, "requests")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfToolSummary: Int = getColumnIndexOrThrow(_stmt, "toolSummary")
        val _columnIndexOfSent: Int = getColumnIndexOrThrow(_stmt, "sent")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: WakeActivityEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpRequests: Int
          _tmpRequests = _stmt.getLong(_columnIndexOfRequests).toInt()
          val _tmpToolCalls: Int
          _tmpToolCalls = _stmt.getLong(_columnIndexOfToolCalls).toInt()
          val _tmpToolSummary: String
          _tmpToolSummary = _stmt.getText(_columnIndexOfToolSummary)
          val _tmpSent: Int
          _tmpSent = _stmt.getLong(_columnIndexOfSent).toInt()
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _result = WakeActivityEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpSource,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpPhase,_tmpRequests,_tmpToolCalls,_tmpToolSummary,_tmpSent,_tmpDetail)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unfinished(): List<WakeActivityEntity> {
    val _sql: String = "SELECT * FROM wake_activities WHERE finishedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfRequests: Int = getColumnIndexOrThrow(_stmt, "requests")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfToolSummary: Int = getColumnIndexOrThrow(_stmt, "toolSummary")
        val _columnIndexOfSent: Int = getColumnIndexOrThrow(_stmt, "sent")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<WakeActivityEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WakeActivityEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpConversationId: Long?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          }
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpRequests: Int
          _tmpRequests = _stmt.getLong(_columnIndexOfRequests).toInt()
          val _tmpToolCalls: Int
          _tmpToolCalls = _stmt.getLong(_columnIndexOfToolCalls).toInt()
          val _tmpToolSummary: String
          _tmpToolSummary = _stmt.getText(_columnIndexOfToolSummary)
          val _tmpSent: Int
          _tmpSent = _stmt.getLong(_columnIndexOfSent).toInt()
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _item = WakeActivityEntity(_tmpId,_tmpCompanionId,_tmpConversationId,_tmpSource,_tmpStartedAt,_tmpFinishedAt,_tmpStatus,_tmpPhase,_tmpRequests,_tmpToolCalls,_tmpToolSummary,_tmpSent,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun request(id: Long): Unit {
    val _sql: String = "UPDATE wake_activities SET requests = requests + 1, phase = '正在请求模型' WHERE id = ? AND finishedAt IS NULL"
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

  public override suspend fun phase(id: Long, phase: String): Unit {
    val _sql: String = "UPDATE wake_activities SET phase = ? WHERE id = ? AND finishedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phase)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun tools(
    id: Long,
    count: Int,
    summary: String,
  ): Unit {
    val _sql: String = "UPDATE wake_activities SET toolCalls = toolCalls + ?, toolSummary = ?, phase = '正在使用工具' WHERE id = ? AND finishedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, summary)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finish(
    id: Long,
    status: String,
    detail: String,
    sent: Int,
    at: Long,
  ): Int {
    val _sql: String = "UPDATE wake_activities SET status = ?, detail = ?, sent = ?, finishedAt = ? WHERE id = ? AND finishedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, detail)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sent.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, at)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prune(id: Long, keep: Int): Unit {
    val _sql: String = "DELETE FROM wake_activities WHERE companionId = ? AND finishedAt IS NOT NULL AND id NOT IN (SELECT id FROM wake_activities WHERE companionId = ? ORDER BY startedAt DESC, id DESC LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, keep.toLong())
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
