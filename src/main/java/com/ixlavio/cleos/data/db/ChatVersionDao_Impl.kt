package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ChatVersionDao_Impl(
  __db: RoomDatabase,
) : ChatVersionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatVersionEntity: EntityInsertAdapter<ChatVersionEntity>

  private val __insertAdapterOfChatVersionMessageEntity:
      EntityInsertAdapter<ChatVersionMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChatVersionEntity = object : EntityInsertAdapter<ChatVersionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `chat_versions` (`rootId`,`conversationId`,`groupId`,`displayId`,`kind`,`preview`,`savedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatVersionEntity) {
        statement.bindLong(1, entity.rootId)
        statement.bindLong(2, entity.conversationId)
        statement.bindLong(3, entity.groupId)
        statement.bindLong(4, entity.displayId)
        statement.bindText(5, entity.kind)
        statement.bindText(6, entity.preview)
        statement.bindLong(7, entity.savedAt)
      }
    }
    this.__insertAdapterOfChatVersionMessageEntity = object :
        EntityInsertAdapter<ChatVersionMessageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `chat_version_messages` (`versionRoot`,`id`,`conversationId`,`role`,`content`,`createdAt`,`error`,`toolCalls`,`reasoning`,`toolCallId`,`note`,`images`,`audio`,`thought`,`quote`,`proactive`,`reactions`,`call`,`diaryRequestId`,`feedShare`,`usage`,`letterId`,`letterRequested`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: ChatVersionMessageEntity) {
        statement.bindLong(1, entity.versionRoot)
        val _tmpMessage: MessageEntity = entity.message
        statement.bindLong(2, _tmpMessage.id)
        statement.bindLong(3, _tmpMessage.conversationId)
        statement.bindText(4, _tmpMessage.role)
        statement.bindText(5, _tmpMessage.content)
        statement.bindLong(6, _tmpMessage.createdAt)
        val _tmpError: String? = _tmpMessage.error
        if (_tmpError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpError)
        }
        val _tmpToolCalls: String? = _tmpMessage.toolCalls
        if (_tmpToolCalls == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpToolCalls)
        }
        val _tmpReasoning: String? = _tmpMessage.reasoning
        if (_tmpReasoning == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpReasoning)
        }
        val _tmpToolCallId: String? = _tmpMessage.toolCallId
        if (_tmpToolCallId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpToolCallId)
        }
        val _tmpNote: String? = _tmpMessage.note
        if (_tmpNote == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNote)
        }
        val _tmpImages: String? = _tmpMessage.images
        if (_tmpImages == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpImages)
        }
        val _tmpAudio: String? = _tmpMessage.audio
        if (_tmpAudio == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpAudio)
        }
        val _tmpThought: String? = _tmpMessage.thought
        if (_tmpThought == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpThought)
        }
        val _tmpQuote: String? = _tmpMessage.quote
        if (_tmpQuote == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpQuote)
        }
        statement.bindLong(16, if (_tmpMessage.proactive) 1L else 0L)
        val _tmpReactions: String? = _tmpMessage.reactions
        if (_tmpReactions == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpReactions)
        }
        val _tmpCall: Long? = _tmpMessage.call
        if (_tmpCall == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpCall)
        }
        val _tmpDiaryRequestId: Long? = _tmpMessage.diaryRequestId
        if (_tmpDiaryRequestId == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpDiaryRequestId)
        }
        val _tmpFeedShare: String? = _tmpMessage.feedShare
        if (_tmpFeedShare == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpFeedShare)
        }
        val _tmpUsage: String? = _tmpMessage.usage
        if (_tmpUsage == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpUsage)
        }
        val _tmpLetterId: Long? = _tmpMessage.letterId
        if (_tmpLetterId == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpLetterId)
        }
        val _tmp: Int = if (_tmpMessage.letterRequested) 1 else 0
        statement.bindLong(23, _tmp.toLong())
      }
    }
  }

  public override suspend fun addVersion(version: ChatVersionEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfChatVersionEntity.insert(_connection, version)
  }

  public override suspend fun addVersions(versions: List<ChatVersionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatVersionEntity.insert(_connection, versions)
  }

  public override suspend fun archive(rows: List<ChatVersionMessageEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatVersionMessageEntity.insert(_connection, rows)
  }

  public override fun observe(conversation: Long): Flow<List<ChatVersionEntity>> {
    val _sql: String =
        "SELECT * FROM chat_versions WHERE conversationId = ? ORDER BY savedAt, rootId"
    return createFlow(__db, false, arrayOf("chat_versions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, conversation)
        val _columnIndexOfRootId: Int = getColumnIndexOrThrow(_stmt, "rootId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDisplayId: Int = getColumnIndexOrThrow(_stmt, "displayId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<ChatVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatVersionEntity
          val _tmpRootId: Long
          _tmpRootId = _stmt.getLong(_columnIndexOfRootId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpDisplayId: Long
          _tmpDisplayId = _stmt.getLong(_columnIndexOfDisplayId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item =
              ChatVersionEntity(_tmpRootId,_tmpConversationId,_tmpGroupId,_tmpDisplayId,_tmpKind,_tmpPreview,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forConversation(conversation: Long): List<ChatVersionEntity> {
    val _sql: String = "SELECT * FROM chat_versions WHERE conversationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, conversation)
        val _columnIndexOfRootId: Int = getColumnIndexOrThrow(_stmt, "rootId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDisplayId: Int = getColumnIndexOrThrow(_stmt, "displayId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<ChatVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatVersionEntity
          val _tmpRootId: Long
          _tmpRootId = _stmt.getLong(_columnIndexOfRootId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpDisplayId: Long
          _tmpDisplayId = _stmt.getLong(_columnIndexOfDisplayId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item =
              ChatVersionEntity(_tmpRootId,_tmpConversationId,_tmpGroupId,_tmpDisplayId,_tmpKind,_tmpPreview,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun version(id: Long): ChatVersionEntity? {
    val _sql: String = "SELECT * FROM chat_versions WHERE rootId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfRootId: Int = getColumnIndexOrThrow(_stmt, "rootId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDisplayId: Int = getColumnIndexOrThrow(_stmt, "displayId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: ChatVersionEntity?
        if (_stmt.step()) {
          val _tmpRootId: Long
          _tmpRootId = _stmt.getLong(_columnIndexOfRootId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpDisplayId: Long
          _tmpDisplayId = _stmt.getLong(_columnIndexOfDisplayId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _result =
              ChatVersionEntity(_tmpRootId,_tmpConversationId,_tmpGroupId,_tmpDisplayId,_tmpKind,_tmpPreview,_tmpSavedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun messages(root: Long): List<ChatVersionMessageEntity> {
    val _sql: String = "SELECT * FROM chat_version_messages WHERE versionRoot = ? ORDER BY createdAt,id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, root)
        val _columnIndexOfVersionRoot: Int = getColumnIndexOrThrow(_stmt, "versionRoot")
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
        val _result: MutableList<ChatVersionMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatVersionMessageEntity
          val _tmpVersionRoot: Long
          _tmpVersionRoot = _stmt.getLong(_columnIndexOfVersionRoot)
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp != 0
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLetterRequested).toInt()
          _tmpLetterRequested = _tmp_1 != 0
          val _tmpMessage: MessageEntity =
              MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _item = ChatVersionMessageEntity(_tmpMessage,_tmpVersionRoot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun archivedIn(conversation: Long): List<ChatVersionMessageEntity> {
    val _sql: String = "SELECT * FROM chat_version_messages WHERE conversationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, conversation)
        val _columnIndexOfVersionRoot: Int = getColumnIndexOrThrow(_stmt, "versionRoot")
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
        val _result: MutableList<ChatVersionMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatVersionMessageEntity
          val _tmpVersionRoot: Long
          _tmpVersionRoot = _stmt.getLong(_columnIndexOfVersionRoot)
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp != 0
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLetterRequested).toInt()
          _tmpLetterRequested = _tmp_1 != 0
          val _tmpMessage: MessageEntity =
              MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _item = ChatVersionMessageEntity(_tmpMessage,_tmpVersionRoot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allVersions(): List<ChatVersionEntity> {
    val _sql: String = "SELECT * FROM chat_versions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRootId: Int = getColumnIndexOrThrow(_stmt, "rootId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDisplayId: Int = getColumnIndexOrThrow(_stmt, "displayId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPreview: Int = getColumnIndexOrThrow(_stmt, "preview")
        val _columnIndexOfSavedAt: Int = getColumnIndexOrThrow(_stmt, "savedAt")
        val _result: MutableList<ChatVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatVersionEntity
          val _tmpRootId: Long
          _tmpRootId = _stmt.getLong(_columnIndexOfRootId)
          val _tmpConversationId: Long
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId)
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpDisplayId: Long
          _tmpDisplayId = _stmt.getLong(_columnIndexOfDisplayId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPreview: String
          _tmpPreview = _stmt.getText(_columnIndexOfPreview)
          val _tmpSavedAt: Long
          _tmpSavedAt = _stmt.getLong(_columnIndexOfSavedAt)
          _item =
              ChatVersionEntity(_tmpRootId,_tmpConversationId,_tmpGroupId,_tmpDisplayId,_tmpKind,_tmpPreview,_tmpSavedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allMessages(): List<ChatVersionMessageEntity> {
    val _sql: String = "SELECT * FROM chat_version_messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVersionRoot: Int = getColumnIndexOrThrow(_stmt, "versionRoot")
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
        val _result: MutableList<ChatVersionMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatVersionMessageEntity
          val _tmpVersionRoot: Long
          _tmpVersionRoot = _stmt.getLong(_columnIndexOfVersionRoot)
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProactive).toInt()
          _tmpProactive = _tmp != 0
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLetterRequested).toInt()
          _tmpLetterRequested = _tmp_1 != 0
          val _tmpMessage: MessageEntity =
              MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpError,_tmpToolCalls,_tmpReasoning,_tmpToolCallId,_tmpNote,_tmpImages,_tmpAudio,_tmpThought,_tmpQuote,_tmpProactive,_tmpReactions,_tmpCall,_tmpDiaryRequestId,_tmpFeedShare,_tmpUsage,_tmpLetterId,_tmpLetterRequested)
          _item = ChatVersionMessageEntity(_tmpMessage,_tmpVersionRoot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unarchive(root: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM chat_version_messages WHERE versionRoot = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, root)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteGroup(group: Long): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM chat_versions WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, group)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
