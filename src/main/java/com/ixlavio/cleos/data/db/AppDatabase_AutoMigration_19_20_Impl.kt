/*
 * Moves the Room schema from version 19 to 20 by adding one required text column to diary_entries.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_19_20_Impl : Migration(19, 20) {
  override fun migrate(connection: SQLiteConnection) {
    // SQLite accepts a new NOT NULL column only with a non-null default, which existing rows then
    // receive.
    connection.execSQL("ALTER TABLE `diary_entries` ADD COLUMN `sharedExcerpt` TEXT NOT NULL DEFAULT ''")
  }
}
