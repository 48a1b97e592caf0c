/*
 * Declares storage access for companions: reading all or one by id, observing all as a flow,
 * adding, updating, deleting by id and clearing.
 */
package com.ixlavio.cleos.data.db

import kotlinx.coroutines.flow.Flow

interface CompanionDao {
    fun observeAll(): Flow<List<CompanionEntity>>

    suspend fun all(): List<CompanionEntity>

    suspend fun get(id: Long): CompanionEntity?

    suspend fun insert(companion: CompanionEntity): Long

    suspend fun insertAll(items: List<CompanionEntity>)

    suspend fun update(companion: CompanionEntity)

    suspend fun delete(id: Long)

    suspend fun clear()
}
