/*
 * Binds one MessageEntity to a parameterized SQL insert for the messages table, acting as Room's
 * insert adapter for that entity. Room takes the SQL from createQuery, then calls bind for each
 * entity to fill the 22 placeholders in column order. Nullable fields become SQL NULL, and
 * booleans become 0 or 1 integers.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MessageInsertAdapter() : EntityInsertAdapter<MessageEntity>() {
  /**
   * INSERT OR ABORT makes a constraint conflict, such as an existing id, fail the statement and
   * undo its changes instead of replacing the row; nullif(?, 0) turns a bound id of 0 into NULL,
   * so a literal 0 is never written as the key.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `messages` (`id`,`conversationId`,`role`,`content`,`createdAt`,`error`,`toolCalls`,`reasoning`,`toolCallId`,`note`,`images`,`audio`,`thought`,`quote`,`proactive`,`reactions`,`call`,`diaryRequestId`,`feedShare`,`usage`,`letterId`,`letterRequested`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Each index is the 1-based position of its column in createQuery's list, so adding, removing or
   * reordering a column means changing both places; for example, index 15 must stay proactive
   * because proactive is the fifteenth column.
   */
  protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.conversationId)
    statement.bindText(3, entity.role)
    statement.bindText(4, entity.content)
    statement.bindLong(5, entity.createdAt)
    // Nullable text fields all follow this pattern: null binds SQL NULL and anything else binds as
    // text, so a null error leaves placeholder 6 NULL rather than storing a string.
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
    // proactive is stored as an integer, 1 for true and 0 for false.
    statement.bindLong(15, if (entity.proactive) 1L else 0L)
    val _tmpReactions: String? = entity.reactions
    if (_tmpReactions == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpReactions)
    }
    // call, diaryRequestId and letterId are nullable Long fields, bound as integers or as NULL
    // when absent.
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
    // letterRequested uses the same 1/0 encoding as proactive, going through an Int before
    // widening to Long.
    val _tmp: Int = if (entity.letterRequested) 1 else 0
    statement.bindLong(22, _tmp.toLong())
  }
}
