/*
 * Moves the schema from version 12 to 13. It adds two proactive flag columns, then creates the
 * later and wakes tables with their indexes. The IF NOT EXISTS forms do not fail if a table or
 * index is already there.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_12_13_Impl : Migration {
  public constructor() : super(12, 13)

  public override fun migrate(connection: SQLiteConnection) {
    // Existing companions get 1 here and existing messages get 0 below, since a NOT NULL column
    // added to a filled table needs a default.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `proactive` INTEGER NOT NULL DEFAULT 1")
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `proactive` INTEGER NOT NULL DEFAULT 0")
    // Deleting a companion deletes its later rows. Deleting a conversation keeps those rows but
    // sets conversationId to NULL, which is why that column is nullable.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `later` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `conversationId` INTEGER, `what` TEXT NOT NULL, `why` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `putOff` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_later_companionId` ON `later` (`companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_later_conversationId` ON `later` (`conversationId`)")
    // wakes rows are removed together with their companion through ON DELETE CASCADE.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `wakes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `at` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `detail` TEXT NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wakes_companionId` ON `wakes` (`companionId`)")
  }
}
