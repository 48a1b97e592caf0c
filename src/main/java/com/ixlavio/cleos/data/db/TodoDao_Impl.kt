package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TodoDao_Impl(
  __db: RoomDatabase,
) : TodoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTodoEntity: EntityInsertAdapter<TodoEntity>

  private val __upsertAdapterOfTodoEntity: EntityUpsertAdapter<TodoEntity>

  private val __deleteAdapterOfTodoEntity: EntityDeleteOrUpdateAdapter<TodoEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTodoEntity = object : EntityInsertAdapter<TodoEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `todos` (`id`,`title`,`note`,`done`,`dueDay`,`createdAt`,`doneAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TodoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.note)
        val _tmpDoneInt: Int = if (entity.done) 1 else 0
        statement.bindLong(4, _tmpDoneInt.toLong())
        val _tmpDueDay: Long? = entity.dueDay
        if (_tmpDueDay == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDueDay)
        }
        statement.bindLong(6, entity.createdAt)
        val _tmpDoneAt: Long? = entity.doneAt
        if (_tmpDoneAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDoneAt)
        }
      }
    }
    this.__upsertAdapterOfTodoEntity = EntityUpsertAdapter<TodoEntity>(
      entityInsertAdapter = object : EntityInsertAdapter<TodoEntity>() {
        protected override fun createQuery(): String =
            "INSERT INTO `todos` (`id`,`title`,`note`,`done`,`dueDay`,`createdAt`,`doneAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: TodoEntity) {
          statement.bindLong(1, entity.id)
          statement.bindText(2, entity.title)
          statement.bindText(3, entity.note)
          val _tmpDoneInt: Int = if (entity.done) 1 else 0
          statement.bindLong(4, _tmpDoneInt.toLong())
          val _tmpDueDay: Long? = entity.dueDay
          if (_tmpDueDay == null) {
            statement.bindNull(5)
          } else {
            statement.bindLong(5, _tmpDueDay)
          }
          statement.bindLong(6, entity.createdAt)
          val _tmpDoneAt: Long? = entity.doneAt
          if (_tmpDoneAt == null) {
            statement.bindNull(7)
          } else {
            statement.bindLong(7, _tmpDoneAt)
          }
        }
      },
      updateAdapter = object : EntityDeleteOrUpdateAdapter<TodoEntity>() {
        protected override fun createQuery(): String =
            "UPDATE OR ABORT `todos` SET `id` = ?,`title` = ?,`note` = ?,`done` = ?,`dueDay` = ?,`createdAt` = ?,`doneAt` = ? WHERE `id` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: TodoEntity) {
          statement.bindLong(1, entity.id)
          statement.bindText(2, entity.title)
          statement.bindText(3, entity.note)
          val _tmpDoneInt: Int = if (entity.done) 1 else 0
          statement.bindLong(4, _tmpDoneInt.toLong())
          val _tmpDueDay: Long? = entity.dueDay
          if (_tmpDueDay == null) {
            statement.bindNull(5)
          } else {
            statement.bindLong(5, _tmpDueDay)
          }
          statement.bindLong(6, entity.createdAt)
          val _tmpDoneAt: Long? = entity.doneAt
          if (_tmpDoneAt == null) {
            statement.bindNull(7)
          } else {
            statement.bindLong(7, _tmpDoneAt)
          }
          statement.bindLong(8, entity.id)
        }
      },
    )
    this.__deleteAdapterOfTodoEntity = object : EntityDeleteOrUpdateAdapter<TodoEntity>() {
      protected override fun createQuery(): String =
          "DELETE FROM `todos` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TodoEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  public override fun observeAll(): Flow<List<TodoEntity>> {
    val _sql: String = "SELECT * FROM todos ORDER BY createdAt, id"
    return createFlow(__db, false, arrayOf("todos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _result: MutableList<TodoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpDone: Boolean
          _tmpDone = _stmt.getLong(_columnIndexOfDone).toInt() != 0
          val _tmpDueDay: Long?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getLong(_columnIndexOfDueDay)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _item = TodoEntity(_tmpId,_tmpTitle,_tmpNote,_tmpDone,_tmpDueDay,_tmpCreatedAt,_tmpDoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<TodoEntity> {
    val _sql: String = "SELECT * FROM todos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _result: MutableList<TodoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TodoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpDone: Boolean
          _tmpDone = _stmt.getLong(_columnIndexOfDone).toInt() != 0
          val _tmpDueDay: Long?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getLong(_columnIndexOfDueDay)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _item = TodoEntity(_tmpId,_tmpTitle,_tmpNote,_tmpDone,_tmpDueDay,_tmpCreatedAt,_tmpDoneAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): TodoEntity? {
    val _sql: String = "SELECT * FROM todos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
        val _columnIndexOfDueDay: Int = getColumnIndexOrThrow(_stmt, "dueDay")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _result: TodoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpDone: Boolean
          _tmpDone = _stmt.getLong(_columnIndexOfDone).toInt() != 0
          val _tmpDueDay: Long?
          if (_stmt.isNull(_columnIndexOfDueDay)) {
            _tmpDueDay = null
          } else {
            _tmpDueDay = _stmt.getLong(_columnIndexOfDueDay)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          _result = TodoEntity(_tmpId,_tmpTitle,_tmpNote,_tmpDone,_tmpDueDay,_tmpCreatedAt,_tmpDoneAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(todo: TodoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTodoEntity.insertAndReturnId(_connection, todo)
    _result
  }

  public override suspend fun upsert(todo: TodoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTodoEntity.upsert(_connection, todo)
  }

  public override suspend fun delete(todo: TodoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTodoEntity.handle(_connection, todo)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
