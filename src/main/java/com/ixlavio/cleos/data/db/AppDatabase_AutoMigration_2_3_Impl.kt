/*
 * Upgrades the schema from version 2 to 3 by adding two required columns to diary_entries.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  override fun migrate(connection: SQLiteConnection) {
    // Existing entries take author 'me' and secret 0 from the defaults.
    connection.execSQL("ALTER TABLE `diary_entries` ADD COLUMN `author` TEXT NOT NULL DEFAULT 'me'")
    connection.execSQL("ALTER TABLE `diary_entries` ADD COLUMN `secret` INTEGER NOT NULL DEFAULT 0")
  }
}
