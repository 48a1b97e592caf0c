package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMemoryEntity: EntityInsertAdapter<MemoryEntity>

  private val __updateAdapterOfMemoryEntity: EntityDeleteOrUpdateAdapter<MemoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMemoryEntity = object : EntityInsertAdapter<MemoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `memories` (`id`,`companionId`,`kind`,`name`,`summary`,`details`,`pinned`,`source`,`createdAt`,`updatedAt`,`temporalState`,`validFromDay`,`validUntilDay`,`provenance`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.details)
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.source)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindText(11, entity.temporalState)
        val _tmpValidFromDay: Long? = entity.validFromDay
        if (_tmpValidFromDay == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpValidFromDay)
        }
        val _tmpValidUntilDay: Long? = entity.validUntilDay
        if (_tmpValidUntilDay == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpValidUntilDay)
        }
        statement.bindText(14, entity.provenance)
      }
    }
    this.__updateAdapterOfMemoryEntity = object : EntityDeleteOrUpdateAdapter<MemoryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `memories` SET `id` = ?,`companionId` = ?,`kind` = ?,`name` = ?,`summary` = ?,`details` = ?,`pinned` = ?,`source` = ?,`createdAt` = ?,`updatedAt` = ?,`temporalState` = ?,`validFromDay` = ?,`validUntilDay` = ?,`provenance` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.details)
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.source)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindText(11, entity.temporalState)
        val _tmpValidFromDay: Long? = entity.validFromDay
        if (_tmpValidFromDay == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpValidFromDay)
        }
        val _tmpValidUntilDay: Long? = entity.validUntilDay
        if (_tmpValidUntilDay == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpValidUntilDay)
        }
        statement.bindText(14, entity.provenance)
        statement.bindLong(15, entity.id)
      }
    }
  }

  public override suspend fun insert(memory: MemoryEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    return@performSuspending __insertAdapterOfMemoryEntity.insertAndReturnId(_connection, memory)
  }

  public override suspend fun insertAll(items: List<MemoryEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMemoryEntity.insert(_connection, items)
  }

  public override suspend fun update(memory: MemoryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfMemoryEntity.handle(_connection, memory)
  }

  public override suspend fun selectedFor(companionId: Long, ids: List<Long>): List<MemoryEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM memories WHERE companionId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY createdAt, id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _item_1 =
              MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFor(companionId: Long): Flow<List<MemoryEntity>> {
    val _sql: String = "SELECT * FROM memories WHERE companionId = ? ORDER BY createdAt, id"
    return createFlow(__db, false, arrayOf("memories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _item =
              MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allFor(companionId: Long): List<MemoryEntity> {
    val _sql: String = "SELECT * FROM memories WHERE companionId = ? ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _item =
              MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: Long): Flow<MemoryEntity?> {
    val _sql: String = "SELECT * FROM memories WHERE id = ?"
    return createFlow(__db, false, arrayOf("memories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MemoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _result =
              MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): MemoryEntity? {
    val _sql: String = "SELECT * FROM memories WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MemoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _result =
              MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(companionId: Long, id: Long): MemoryEntity? {
    val _sql: String = "SELECT * FROM memories WHERE companionId = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MemoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          _tmpPinned = _stmt.getLong(_columnIndexOfPinned).toInt() != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _result = MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<MemoryEntity> {
    val _sql: String = "SELECT * FROM memories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfTemporalState: Int = getColumnIndexOrThrow(_stmt, "temporalState")
        val _columnIndexOfValidFromDay: Int = getColumnIndexOrThrow(_stmt, "validFromDay")
        val _columnIndexOfValidUntilDay: Int = getColumnIndexOrThrow(_stmt, "validUntilDay")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp != 0
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpTemporalState: String
          _tmpTemporalState = _stmt.getText(_columnIndexOfTemporalState)
          val _tmpValidFromDay: Long?
          if (_stmt.isNull(_columnIndexOfValidFromDay)) {
            _tmpValidFromDay = null
          } else {
            _tmpValidFromDay = _stmt.getLong(_columnIndexOfValidFromDay)
          }
          val _tmpValidUntilDay: Long?
          if (_stmt.isNull(_columnIndexOfValidUntilDay)) {
            _tmpValidUntilDay = null
          } else {
            _tmpValidUntilDay = _stmt.getLong(_columnIndexOfValidUntilDay)
          }
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          _item =
              MemoryEntity(_tmpId,_tmpCompanionId,_tmpKind,_tmpName,_tmpSummary,_tmpDetails,_tmpPinned,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpTemporalState,_tmpValidFromDay,_tmpValidUntilDay,_tmpProvenance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM memories WHERE id = ?"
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

  public override suspend fun deleteFor(companionId: Long): Unit {
    val _sql: String = "DELETE FROM memories WHERE companionId = ?"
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

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM memories"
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
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
