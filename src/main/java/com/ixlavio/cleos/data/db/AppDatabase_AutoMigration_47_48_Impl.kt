/*
 * Upgrades the schema from version 47 to 48 by creating world_wishes and four indexes on it: plain
 * indexes on its two foreign-key columns and two unique indexes.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_47_48_Impl : Migration(47, 48) {
    override fun migrate(connection: SQLiteConnection) {
        // Deleting a companion deletes its wishes, but deleting the linked article only sets
        // articleId to NULL, so the wish outlives its article. The nullable columns are handledAt,
        // articleId and verifiedAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_wishes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `reason` TEXT NOT NULL, `identity` TEXT NOT NULL, `runId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `handledAt` INTEGER, `articleId` INTEGER, `catalogKey` TEXT NOT NULL, `catalogTitle` TEXT NOT NULL, `catalogAuthor` TEXT NOT NULL, `verifiedAt` INTEGER, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_wishes_companionId` ON `world_wishes` (`companionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_wishes_articleId` ON `world_wishes` (`articleId`)")
        // A companion cannot hold two wishes with the same identity, while different companions
        // may share one.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_wishes_companionId_identity` ON `world_wishes` (`companionId`, `identity`)")
        // This index is unique across all wishes, not per companion, so a runId can appear only
        // once in the table.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_wishes_runId` ON `world_wishes` (`runId`)")
    }
}
