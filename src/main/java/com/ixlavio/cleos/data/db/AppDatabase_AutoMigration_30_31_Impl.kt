/*
 * Upgrades the schema from version 30 to 31 by adding seven required integer columns to companions
 * and creating the feed_visits table, which holds one row per companion.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_30_31_Impl : Migration(30, 31) {
  override fun migrate(connection: SQLiteConnection) {
    // The defaults fill these columns for existing companions with 0 for the first four, then 1,
    // 1380 and 480.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitEnabled` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitLevel` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitPosts` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitNews` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitQuietOn` INTEGER NOT NULL DEFAULT 1")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitQuietStart` INTEGER NOT NULL DEFAULT 1380")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `feedVisitQuietEnd` INTEGER NOT NULL DEFAULT 480")
    // Same layout as free_topics plus a posts count; companionId is the primary key and cascades
    // on companion delete, so each companion has at most one row.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_visits` (`companionId` INTEGER NOT NULL, `nextAt` INTEGER NOT NULL, `attemptDay` INTEGER, `attempts` INTEGER NOT NULL, `posts` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
