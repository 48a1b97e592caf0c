/*
 * Declares suspend reads and writes of MessageTranslationEntity rows, looked up by an id and a
 * language string with separate private and group variants, plus Flows that emit each id's row
 * list.
 */
package com.ixlavio.cleos.data.db

import kotlinx.coroutines.flow.Flow

public interface MessageTranslationDao {
  public suspend fun put(row: MessageTranslationEntity)

  public suspend fun privateResult(id: Long, language: String): MessageTranslationEntity?

  public suspend fun groupResult(id: Long, language: String): MessageTranslationEntity?

  public fun observePrivate(id: Long): Flow<List<MessageTranslationEntity>>

  public fun observeGroup(id: Long): Flow<List<MessageTranslationEntity>>

  public suspend fun clear()

  public suspend fun prune()
}
