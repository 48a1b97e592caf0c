/*
 * Links each writing to one serial at a given position, so a serial's chapters can be listed in
 * order and disappear with it.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import kotlinx.serialization.Serializable

/**
 * Keying on writingId alone means a writing sits in at most one serial, and a replacing insert
 * moves it.
 */
@Entity(
    tableName = "world_serial_chapters",
    primaryKeys = ["writingId"],
    foreignKeys = [
        ForeignKey(
            entity = WorldSerialEntity::class,
            parentColumns = ["id"],
            childColumns = ["serialId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("serialId", "position")],
)
@Serializable
data class WorldSerialChapterEntity(
    val writingId: Long,
    val serialId: Long,
    val position: Int,
)
