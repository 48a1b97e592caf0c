/*
 * Upgrades 17 to 18 by creating the lore table with an index on companionId.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_17_18_Impl : Migration {
  public constructor() : super(17, 18)

  public override fun migrate(connection: SQLiteConnection) {
    // Every column is NOT NULL with no default, so each insert must give book, title, keys,
    // content, enabled, position, source and both timestamps. No foreign key ties companionId to
    // companions.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `lore` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `book` TEXT NOT NULL, `title` TEXT NOT NULL, `keys` TEXT NOT NULL, `content` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `position` INTEGER NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_lore_companionId` ON `lore` (`companionId`)")
  }
}
