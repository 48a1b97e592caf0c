package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_69_70_Impl : Migration(69, 70) {
  override fun migrate(connection: SQLiteConnection) {
    // Existing memories become 'current', with no validity days and an empty JSON provenance list.
    SQLite.execSQL(connection, "ALTER TABLE `memories` ADD COLUMN `temporalState` TEXT NOT NULL DEFAULT 'current'")
    SQLite.execSQL(connection, "ALTER TABLE `memories` ADD COLUMN `validFromDay` INTEGER DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `memories` ADD COLUMN `validUntilDay` INTEGER DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `memories` ADD COLUMN `provenance` TEXT NOT NULL DEFAULT '[]'")
  }
}
