/*
 * Adds companion modes for incoming calls and instant letters, and a letterRequested flag on
 * messages that is 0 for existing rows. It also creates letter_dispatches. Existing companions
 * take 'limited' and 'requested' as their modes.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_67_68_Impl : Migration(67, 68) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `incomingCallMode` TEXT NOT NULL DEFAULT 'limited'")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `instantLetterMode` TEXT NOT NULL DEFAULT 'requested'")
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `letterRequested` INTEGER NOT NULL DEFAULT 0")
    // origin is the primary key, so each origin has at most one dispatch row. letterId and
    // requestMessageId carry no foreign key, so deleting a letter or message leaves the dispatch
    // row in place.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `letter_dispatches` (`origin` TEXT NOT NULL, `companionId` INTEGER NOT NULL, `letterId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `requestMessageId` INTEGER, PRIMARY KEY(`origin`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_letter_dispatches_companionId` ON `letter_dispatches` (`companionId`)")
  }
}
