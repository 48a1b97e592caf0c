/*
 * Upgrades the schema from version 33 to 34 by creating the group_memories table and three indexes
 * on it.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_33_34_Impl : Migration(33, 34) {
  override fun migrate(connection: SQLiteConnection) {
    // Deleting a group cascades to its memories, while deleting the source message only sets
    // sourceMessageId to NULL and keeps the memory.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `group_memories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sourceMessageId` INTEGER, `sourceKind` TEXT NOT NULL, FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceMessageId`) REFERENCES `group_messages`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_memories_groupId` ON `group_memories` (`groupId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_memories_sourceMessageId` ON `group_memories` (`sourceMessageId`)")
    // NULLs count as distinct here, so a group may hold many memories without a source message but
    // only one per source message.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_memories_groupId_sourceMessageId` ON `group_memories` (`groupId`, `sourceMessageId`)")
  }
}
