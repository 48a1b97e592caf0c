/*
 * Upgrades 18 to 19 by adding two required columns to diary_entries.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_18_19_Impl : Migration {
  public constructor() : super(18, 19)

  public override fun migrate(connection: SQLiteConnection) {
    // Entries already present get publicHint '' and secretShared 0 from the column defaults.
    connection.execSQL("ALTER TABLE `diary_entries` ADD COLUMN `publicHint` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `diary_entries` ADD COLUMN `secretShared` INTEGER NOT NULL DEFAULT 0")
  }
}
