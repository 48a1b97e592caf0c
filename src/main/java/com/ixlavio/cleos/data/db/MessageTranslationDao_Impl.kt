/*
 * Data access for the message_translations table. Translations are written with
 * replace-on-conflict, listed per private or group message newest first as live flows, looked up
 * one at a time by message and language, and trimmed or wiped. Every method uses the single
 * RoomDatabase given to the constructor. Each read prepares a statement, binds its arguments,
 * finds column positions by name, maps every row to a MessageTranslationEntity and closes the
 * statement in a finally block. Writes through put, prune and clear change the table, and that
 * change makes the observing flows run their query again.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("SpellCheckingInspection", "UNCHECKED_CAST", "LocalVariableName")
public class MessageTranslationDao_Impl(
  db: RoomDatabase,
) : MessageTranslationDao {
  private val db: RoomDatabase

  private val insertAdapterOfMessageTranslationEntity: EntityInsertAdapter<MessageTranslationEntity>
  init {
    this.db = db
    // Holds the single prepared insert for put. The statement inserts or replaces, so a row that
    // clashes with the primary key or with a unique index is deleted and replaced rather than
    // failing. Under the entity's unique (privateMessageId, language) index, storing a second
    // English translation of private message 7 replaces the first. SQLite treats NULLs as
    // distinct, so group rows, whose privateMessageId is NULL, never clash on that index.
    this.insertAdapterOfMessageTranslationEntity = object : EntityInsertAdapter<MessageTranslationEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. A new entity
      // with the default id 0 gets the next free id, while an entity with id 42 replaces row 42.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `message_translations` (`id`,`privateMessageId`,`groupMessageId`,`language`,`sourceStamp`,`text`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Bind positions 1 to 7 follow the column list in the query above. Changing the column order
      // there means changing these indexes too.
      protected override fun bind(statement: SQLiteStatement, entity: MessageTranslationEntity) {
        statement.bindLong(1, entity.id)
        val _tmpPrivateMessageId: Long? = entity.privateMessageId
        // An absent message id is bound as SQL NULL, not 0. The IS NULL filters in the queries
        // below depend on this to tell private rows from group rows.
        if (_tmpPrivateMessageId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpPrivateMessageId)
        }
        val _tmpGroupMessageId: Long? = entity.groupMessageId
        if (_tmpGroupMessageId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpGroupMessageId)
        }
        statement.bindText(4, entity.language)
        statement.bindText(5, entity.sourceStamp)
        statement.bindText(6, entity.text)
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * Runs the insert in a write transaction; the false flag means not read-only and the true flag
   * requests a transaction.
   */
  public override suspend fun put(row: MessageTranslationEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfMessageTranslationEntity.insert(_connection, row)
  }

  /**
   * Emits every translation of one private message, newest createdAt first, and emits again after
   * each change to the table. The list is empty when nothing matches. A row that carries both ids
   * is excluded by the IS NULL condition.
   */
  public override fun observePrivate(id: Long): Flow<List<MessageTranslationEntity>> {
    val _sql: String = "SELECT * FROM message_translations WHERE privateMessageId = ? AND groupMessageId IS NULL ORDER BY createdAt DESC"
    // The table-name array is what the flow watches. A write to any other table does not re-run
    // this query.
    return createFlow(db, false, arrayOf("message_translations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // Positions are looked up by name because SELECT * returns columns in schema order. A
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPrivateMessageId: Int = getColumnIndexOrThrow(_stmt, "privateMessageId")
        val _columnIndexOfGroupMessageId: Int = getColumnIndexOrThrow(_stmt, "groupMessageId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfSourceStamp: Int = getColumnIndexOrThrow(_stmt, "sourceStamp")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MessageTranslationEntity> = mutableListOf()
        // Reads rows until step() returns false. The query's ORDER BY therefore gives the order of
        // the list.
        while (_stmt.step()) {
          val _item: MessageTranslationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPrivateMessageId: Long?
          if (_stmt.isNull(_columnIndexOfPrivateMessageId)) {
            _tmpPrivateMessageId = null
          } else {
            _tmpPrivateMessageId = _stmt.getLong(_columnIndexOfPrivateMessageId)
          }
          val _tmpGroupMessageId: Long?
          if (_stmt.isNull(_columnIndexOfGroupMessageId)) {
            _tmpGroupMessageId = null
          } else {
            _tmpGroupMessageId = _stmt.getLong(_columnIndexOfGroupMessageId)
          }
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpSourceStamp: String
          _tmpSourceStamp = _stmt.getText(_columnIndexOfSourceStamp)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MessageTranslationEntity(_tmpId,_tmpPrivateMessageId,_tmpGroupMessageId,_tmpLanguage,_tmpSourceStamp,_tmpText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The mirror of observePrivate with the roles swapped. It matches on groupMessageId and requires
   * privateMessageId to be NULL.
   */
  public override fun observeGroup(id: Long): Flow<List<MessageTranslationEntity>> {
    val _sql: String = "SELECT * FROM message_translations WHERE groupMessageId = ? AND privateMessageId IS NULL ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("message_translations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPrivateMessageId: Int = getColumnIndexOrThrow(_stmt, "privateMessageId")
        val _columnIndexOfGroupMessageId: Int = getColumnIndexOrThrow(_stmt, "groupMessageId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfSourceStamp: Int = getColumnIndexOrThrow(_stmt, "sourceStamp")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MessageTranslationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageTranslationEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPrivateMessageId: Long?
          if (_stmt.isNull(_columnIndexOfPrivateMessageId)) {
            _tmpPrivateMessageId = null
          } else {
            _tmpPrivateMessageId = _stmt.getLong(_columnIndexOfPrivateMessageId)
          }
          val _tmpGroupMessageId: Long?
          if (_stmt.isNull(_columnIndexOfGroupMessageId)) {
            _tmpGroupMessageId = null
          } else {
            _tmpGroupMessageId = _stmt.getLong(_columnIndexOfGroupMessageId)
          }
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpSourceStamp: String
          _tmpSourceStamp = _stmt.getText(_columnIndexOfSourceStamp)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MessageTranslationEntity(_tmpId,_tmpPrivateMessageId,_tmpGroupMessageId,_tmpLanguage,_tmpSourceStamp,_tmpText,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the one translation of a private message into a language, or null if none is stored. It
   * runs read-only and outside a transaction. Only the first row is read, and the unique
   * (privateMessageId, language) index allows at most one match anyway.
   */
  public override suspend fun privateResult(id: Long, language: String): MessageTranslationEntity? {
    val _sql: String = "SELECT * FROM message_translations WHERE privateMessageId = ? AND groupMessageId IS NULL AND language = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // The second placeholder takes the language, so the arguments bind in the order they
        // appear in the WHERE clause.
        _argIndex = 2
        _stmt.bindText(_argIndex, language)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPrivateMessageId: Int = getColumnIndexOrThrow(_stmt, "privateMessageId")
        val _columnIndexOfGroupMessageId: Int = getColumnIndexOrThrow(_stmt, "groupMessageId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfSourceStamp: Int = getColumnIndexOrThrow(_stmt, "sourceStamp")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MessageTranslationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPrivateMessageId: Long?
          if (_stmt.isNull(_columnIndexOfPrivateMessageId)) {
            _tmpPrivateMessageId = null
          } else {
            _tmpPrivateMessageId = _stmt.getLong(_columnIndexOfPrivateMessageId)
          }
          val _tmpGroupMessageId: Long?
          if (_stmt.isNull(_columnIndexOfGroupMessageId)) {
            _tmpGroupMessageId = null
          } else {
            _tmpGroupMessageId = _stmt.getLong(_columnIndexOfGroupMessageId)
          }
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpSourceStamp: String
          _tmpSourceStamp = _stmt.getText(_columnIndexOfSourceStamp)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = MessageTranslationEntity(_tmpId,_tmpPrivateMessageId,_tmpGroupMessageId,_tmpLanguage,_tmpSourceStamp,_tmpText,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The group counterpart of privateResult. It keys on groupMessageId and language and returns
   * null when nothing matches.
   */
  public override suspend fun groupResult(id: Long, language: String): MessageTranslationEntity? {
    val _sql: String = "SELECT * FROM message_translations WHERE groupMessageId = ? AND privateMessageId IS NULL AND language = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindText(_argIndex, language)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPrivateMessageId: Int = getColumnIndexOrThrow(_stmt, "privateMessageId")
        val _columnIndexOfGroupMessageId: Int = getColumnIndexOrThrow(_stmt, "groupMessageId")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfSourceStamp: Int = getColumnIndexOrThrow(_stmt, "sourceStamp")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MessageTranslationEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPrivateMessageId: Long?
          if (_stmt.isNull(_columnIndexOfPrivateMessageId)) {
            _tmpPrivateMessageId = null
          } else {
            _tmpPrivateMessageId = _stmt.getLong(_columnIndexOfPrivateMessageId)
          }
          val _tmpGroupMessageId: Long?
          if (_stmt.isNull(_columnIndexOfGroupMessageId)) {
            _tmpGroupMessageId = null
          } else {
            _tmpGroupMessageId = _stmt.getLong(_columnIndexOfGroupMessageId)
          }
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpSourceStamp: String
          _tmpSourceStamp = _stmt.getText(_columnIndexOfSourceStamp)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = MessageTranslationEntity(_tmpId,_tmpPrivateMessageId,_tmpGroupMessageId,_tmpLanguage,_tmpSourceStamp,_tmpText,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun prune(): Unit {
    // Keeps only the 500 newest rows by createdAt. id DESC breaks ties between equal timestamps,
    // so the subquery picks exactly 500 ids. With 503 rows, the 3 oldest are deleted; with 500 or
    // fewer, nothing is deleted.
    val _sql: String = "DELETE FROM message_translations WHERE id NOT IN (SELECT id FROM message_translations ORDER BY createdAt DESC, id DESC LIMIT 500)"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step() executes the DELETE, which returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    // Removes every row. Flows from observePrivate and observeGroup then emit empty lists.
    val _sql: String = "DELETE FROM message_translations"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a Long or a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
