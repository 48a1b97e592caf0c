package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Cadence bookkeeping keyed by companion. */
@Entity(tableName = "world_schedule")
data class WorldScheduleEntity(
    @PrimaryKey val companionId: Long,
    val companionCreatedAt: Long,
    val revision: String,
    val nextAt: Long,
)
