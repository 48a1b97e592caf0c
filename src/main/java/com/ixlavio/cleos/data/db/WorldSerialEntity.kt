/*
 * Holds a companion's named serial with creation and update times. Chapters hang off its id, and
 * the row is removed when its companion is deleted.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Deleting a companion cascades here, and from here on to chapters.
 */
@Entity(
    tableName = "world_serials",
    foreignKeys = [
        ForeignKey(
            entity = CompanionEntity::class,
            parentColumns = ["id"],
            childColumns = ["companionId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("companionId")],
)
@Serializable
data class WorldSerialEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val companionId: Long,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
)
