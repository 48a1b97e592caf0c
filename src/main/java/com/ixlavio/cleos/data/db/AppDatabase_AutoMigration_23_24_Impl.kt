/*
 * Upgrades the schema from version 23 to 24 by adding five required integer columns with defaults
 * to companions, then creating the free_topics table keyed by companion id.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_23_24_Impl : Migration(23, 24) {
  override fun migrate(connection: SQLiteConnection) {
    // The defaults fill these columns for every existing companion with 0, 1, 1, 1380 and 480, in
    // order.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `freeTopicEnabled` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `freeTopicLevel` INTEGER NOT NULL DEFAULT 1")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `freeTopicQuietOn` INTEGER NOT NULL DEFAULT 1")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `freeTopicQuietStart` INTEGER NOT NULL DEFAULT 1380")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `freeTopicQuietEnd` INTEGER NOT NULL DEFAULT 480")
    // The primary key is the companion id, so each companion has at most one row, and deleting the
    // companion deletes it; only attemptDay may be NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `free_topics` (`companionId` INTEGER NOT NULL, `nextAt` INTEGER NOT NULL, `attemptDay` INTEGER, `attempts` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
