package com.ixlavio.cleos.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A single lore entry belonging to a companion.
 *
 * - [keys] is a JSON array of key strings; defaults to an empty array.
 * - [book] is a free-text volume label; empty means unassigned.
 * - [position] orders entries within a book.
 * - [source] is free text recording where the entry came from, e.g. "import" or [SOURCE_ME].
 */
@Serializable
@Entity(
    tableName = "lore",
    foreignKeys = [ForeignKey(
        entity = CompanionEntity::class,
        parentColumns = ["id"],
        childColumns = ["companion_id"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("companion_id")],
)
/**
 * Deleting the parent companion removes its entries through the cascade. The companion_id index
 * serves the per-companion queries and the cascade. An id of 0 lets Room assign a new one on
 * insert.
 */
data class LoreEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "companion_id") val companionId: Long,
    val book: String = "",
    val title: String,
    val keys: String = "[]",
    val content: String,
    val enabled: Boolean = true,
    val position: Int = 0,
    val source: String = "import",
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
) {
    companion object {
        /** Source label for entries authored by the companion. */
        const val SOURCE_ME = "me"
    }
}
