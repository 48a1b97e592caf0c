package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `messages` (`id`,`conversationId`,`role`,`content`,`createdAt`,`error`,`toolCalls`,`reasoning`,`toolCallId`,`note`,`images`,`audio`,`thought`,`quote`,`proactive`,`reactions`,`call`,`diaryRequestId`,`feedShare`,`usage`,`letterId`,`letterRequested`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.conversationId)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.content)
        statement.bindLong(5, entity.createdAt)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpError)
        }
        val _tmpToolCalls: String? = entity.toolCalls
        if (_tmpToolCalls == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpToolCalls)
        }
        val _tmpReasoning: String? = entity.reasoning
        if (_tmpReasoning == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpReasoning)
        }
        val _tmpToolCallId: String? = entity.toolCallId
        if (_tmpToolCallId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpToolCallId)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNote)
        }
        val _tmpImages: String? = entity.images
        if (_tmpImages == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpImages)
        }
        val _tmpAudio: String? = entity.audio
        if (_tmpAudio == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpAudio)
        }
        val _tmpThought: String? = entity.thought
        if (_tmpThought == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpThought)
        }
        val _tmpQuote: String? = entity.quote
        if (_tmpQuote == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpQuote)
        }
        val _tmpProactiveInt: Int = if (entity.proactive) 1 else 0
        statement.bindLong(15, _tmpProactiveInt.toLong())
        val _tmpReactions: String? = entity.reactions
        if (_tmpReactions == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpReactions)
        }
        val _tmpCall: Long? = entity.call
        if (_tmpCall == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpCall)
        }
        val _tmpDiaryRequestId: Long? = entity.diaryRequestId
        if (_tmpDiaryRequestId == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpDiaryRequestId)
        }
        val _tmpFeedShare: String? = entity.feedShare
        if (_tmpFeedShare == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpFeedShare)
        }
        val _tmpUsage: String? = entity.usage
        if (_tmpUsage == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpUsage)
        }
        val _tmpLetterId: Long? = entity.letterId
        if (_tmpLetterId == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpLetterId)
        }
        val _tmpLetterRequestedInt: Int = if (entity.letterRequested) 1 else 0
        statement.bindLong(22, _tmpLetterRequestedInt.toLong())
      }
    }
  }

  public override suspend fun insert(message: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  public override suspend fun insertAll(messages: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, messages)
  }

  public override suspend fun get(id: Long): MessageEntity? {
    val _sql: String = "SELECT * FROM messages WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _result = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(conversationId: Long): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? ORDER BY createdAt, id"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forFavorite(conversationId: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun newest(conversationId: Long, limit: Int): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? ORDER BY createdAt DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun tail(conversationId: Long, createdAt: Long, id: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND (createdAt > ? OR (createdAt = ? AND id >= ?)) ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTail(conversationId: Long, createdAt: Long, id: Long): Unit {
    val _sql: String = "DELETE FROM messages WHERE conversationId = ? AND (createdAt > ? OR (createdAt = ? AND id >= ?))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM messages WHERE id = ?"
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

  public override suspend fun clearToolCalls(ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE messages SET toolCalls = NULL WHERE id IN (")
    val _inputSizeIds: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSizeIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setContent(id: Long, content: String): Unit {
    val _sql: String = "UPDATE messages SET content = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setToolCalls(id: Long, json: String?): Unit {
    val _sql: String = "UPDATE messages SET toolCalls = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpJson: String? = json
        if (_tmpJson == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpJson)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setReactions(id: Long, reactions: String?): Unit {
    val _sql: String = "UPDATE messages SET reactions = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpReactions: String? = reactions
        if (_tmpReactions == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpReactions)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun imagesIn(conversationId: Long): List<String?> {
    val _sql: String = "SELECT images FROM messages WHERE conversationId = ? AND images IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        val _result: MutableList<String?> = mutableListOf()
        while (_stmt.step()) {
          val _item: String?
          if (_stmt.isNull(0)) {
            _item = null
          } else {
            _item = _stmt.getText(0)
          }
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun audioIn(conversationId: Long): List<String?> {
    val _sql: String = "SELECT audio FROM messages WHERE conversationId = ? AND audio IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        val _result: MutableList<String?> = mutableListOf()
        while (_stmt.step()) {
          val _item: String?
          if (_stmt.isNull(0)) {
            _item = null
          } else {
            _item = _stmt.getText(0)
          }
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun saidLately(companionId: Long, limit: Int): List<MessageEntity> {
    val _sql: String = "SELECT m.* FROM messages m JOIN conversations c ON m.conversationId = c.id WHERE c.companionId = ? AND m.role IN ('user','assistant') ORDER BY m.createdAt DESC, m.id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, companionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recallMessage(owner: Long, id: Long): MessageEntity? {
    val _sql: String = "SELECT m.* FROM messages m JOIN conversations c ON m.conversationId = c.id WHERE c.companionId = ? AND m.id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MessageEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _result = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recallBefore(conversationId: Long, createdAt: Long, id: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND role IN ('user','assistant') AND (createdAt < ? OR (createdAt = ? AND id < ?)) ORDER BY createdAt DESC, id DESC LIMIT 3"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recallAfter(conversationId: Long, createdAt: Long, id: Long): List<MessageEntity> {
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND role IN ('user','assistant') AND (createdAt > ? OR (createdAt = ? AND id > ?)) ORDER BY createdAt, id LIMIT 3"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recall(owner: Long, pattern: String, from: Long, to: Long, speaker: String?, limit: Int): List<MessageEntity> {
    val _sql: String = "SELECT m.* FROM messages m JOIN conversations c ON m.conversationId = c.id WHERE c.companionId = ? AND m.role IN ('user','assistant') AND (? IS NULL OR m.role = ?) AND m.content LIKE ? ESCAPE '\\' AND m.createdAt >= ? AND m.createdAt < ? ORDER BY m.createdAt DESC, m.id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        _argIndex = 2
        val _tmpSpeaker_2: String? = speaker
        if (_tmpSpeaker_2 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpSpeaker_2)
        }
        _argIndex = 3
        val _tmpSpeaker_3: String? = speaker
        if (_tmpSpeaker_3 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpSpeaker_3)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 5
        _stmt.bindLong(_argIndex, from)
        _argIndex = 6
        _stmt.bindLong(_argIndex, to)
        _argIndex = 7
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfToolCalls: Int = getColumnIndexOrThrow(_stmt, "toolCalls")
        val _columnIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
        val _columnIndexOfToolCallId: Int = getColumnIndexOrThrow(_stmt, "toolCallId")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _columnIndexOfThought: Int = getColumnIndexOrThrow(_stmt, "thought")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfProactive: Int = getColumnIndexOrThrow(_stmt, "proactive")
        val _columnIndexOfReactions: Int = getColumnIndexOrThrow(_stmt, "reactions")
        val _columnIndexOfCall: Int = getColumnIndexOrThrow(_stmt, "call")
        val _columnIndexOfDiaryRequestId: Int = getColumnIndexOrThrow(_stmt, "diaryRequestId")
        val _columnIndexOfFeedShare: Int = getColumnIndexOrThrow(_stmt, "feedShare")
        val _columnIndexOfUsage: Int = getColumnIndexOrThrow(_stmt, "usage")
        val _columnIndexOfLetterId: Int = getColumnIndexOrThrow(_stmt, "letterId")
        val _columnIndexOfLetterRequested: Int = getColumnIndexOrThrow(_stmt, "letterRequested")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpToolCalls: String?
          if (_stmt.isNull(_columnIndexOfToolCalls)) {
            _tmpToolCalls = null
          } else {
            _tmpToolCalls = _stmt.getText(_columnIndexOfToolCalls)
          }
          val _tmpReasoning: String?
          if (_stmt.isNull(_columnIndexOfReasoning)) {
            _tmpReasoning = null
          } else {
            _tmpReasoning = _stmt.getText(_columnIndexOfReasoning)
          }
          val _tmpToolCallId: String?
          if (_stmt.isNull(_columnIndexOfToolCallId)) {
            _tmpToolCallId = null
          } else {
            _tmpToolCallId = _stmt.getText(_columnIndexOfToolCallId)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpAudio: String?
          if (_stmt.isNull(_columnIndexOfAudio)) {
            _tmpAudio = null
          } else {
            _tmpAudio = _stmt.getText(_columnIndexOfAudio)
          }
          val _tmpThought: String?
          if (_stmt.isNull(_columnIndexOfThought)) {
            _tmpThought = null
          } else {
            _tmpThought = _stmt.getText(_columnIndexOfThought)
          }
          val _tmpQuote: String?
          if (_stmt.isNull(_columnIndexOfQuote)) {
            _tmpQuote = null
          } else {
            _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          }
          val _tmpProactive: Boolean
          _tmpProactive = _stmt.getLong(_columnIndexOfProactive).toInt() != 0
          val _tmpReactions: String?
          if (_stmt.isNull(_columnIndexOfReactions)) {
            _tmpReactions = null
          } else {
            _tmpReactions = _stmt.getText(_columnIndexOfReactions)
          }
          val _tmpCall: Long?
          if (_stmt.isNull(_columnIndexOfCall)) {
            _tmpCall = null
          } else {
            _tmpCall = _stmt.getLong(_columnIndexOfCall)
          }
          val _tmpDiaryRequestId: Long?
          if (_stmt.isNull(_columnIndexOfDiaryRequestId)) {
            _tmpDiaryRequestId = null
          } else {
            _tmpDiaryRequestId = _stmt.getLong(_columnIndexOfDiaryRequestId)
          }
          val _tmpFeedShare: String?
          if (_stmt.isNull(_columnIndexOfFeedShare)) {
            _tmpFeedShare = null
          } else {
            _tmpFeedShare = _stmt.getText(_columnIndexOfFeedShare)
          }
          val _tmpUsage: String?
          if (_stmt.isNull(_columnIndexOfUsage)) {
            _tmpUsage = null
          } else {
            _tmpUsage = _stmt.getText(_columnIndexOfUsage)
          }
          val _tmpLetterId: Long?
          if (_stmt.isNull(_columnIndexOfLetterId)) {
            _tmpLetterId = null
          } else {
            _tmpLetterId = _stmt.getLong(_columnIndexOfLetterId)
          }
          val _tmpLetterRequested: Boolean
          _tmpLetterRequested = _stmt.getLong(_columnIndexOfLetterRequested).toInt() != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFirstSaid(companionId: Long): Flow<Long?> {
    val _sql: String = "SELECT MIN(m.createdAt) FROM messages m JOIN conversations c ON m.conversationId = c.id WHERE c.companionId = ? AND m.role IN ('user','assistant')"
    return createFlow(__db, false, arrayOf("messages", "conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, companionId)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSaid(companionId: Long): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM messages m JOIN conversations c ON m.conversationId = c.id WHERE c.companionId = ? AND m.role IN ('user','assistant')"
    return createFlow(__db, false, arrayOf("messages", "conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, companionId)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUsage(companionId: Long): Flow<List<MessageUsageRow>> {
    val _sql: String = "SELECT m.createdAt, m.usage FROM messages m JOIN conversations c ON m.conversationId = c.id WHERE c.companionId = ? AND m.usage IS NOT NULL ORDER BY m.createdAt"
    return createFlow(__db, false, arrayOf("messages", "conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, companionId)
        val _result: MutableList<MessageUsageRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(MessageUsageRow(_stmt.getLong(0), _stmt.getText(1)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
