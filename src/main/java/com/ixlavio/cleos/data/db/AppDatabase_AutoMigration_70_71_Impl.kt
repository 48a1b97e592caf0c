/*
 * Creates memory_changes, a per-companion record of memory actions that stores beforeRows and
 * afterRows as text. It also creates memory_blocks. Rows in both tables are deleted along with
 * their companion.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_70_71_Impl : Migration(70, 71) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_changes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `action` TEXT NOT NULL, `actor` TEXT NOT NULL, `state` TEXT NOT NULL, `reason` TEXT NOT NULL, `beforeRows` TEXT NOT NULL, `afterRows` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_changes_companionId` ON `memory_changes` (`companionId`)")
    // The composite primary key stores each fact hash once per companion, while different
    // companions may hold the same hash. No separate companionId index is created; the key's
    // leading column serves lookups by companion.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_blocks` (`companionId` INTEGER NOT NULL, `factHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`, `factHash`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
