/*
 * Upgrades the schema from version 24 to 25 by creating the wake_activities table and indexing
 * both of its foreign key columns.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_24_25_Impl : Migration(24, 25) {
  override fun migrate(connection: SQLiteConnection) {
    // Both foreign keys cascade on delete, so removing a companion or a conversation removes its
    // rows; conversationId is nullable, and a NULL there is not checked against conversations.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `wake_activities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `conversationId` INTEGER, `source` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `status` TEXT NOT NULL, `phase` TEXT NOT NULL, `requests` INTEGER NOT NULL, `toolCalls` INTEGER NOT NULL, `toolSummary` TEXT NOT NULL, `sent` INTEGER NOT NULL, `detail` TEXT NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // SQLite does not index foreign key columns by itself; these indexes serve lookups by
    // companion or conversation and the scans that cascading deletes run.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wake_activities_companionId` ON `wake_activities` (`companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wake_activities_conversationId` ON `wake_activities` (`conversationId`)")
  }
}
