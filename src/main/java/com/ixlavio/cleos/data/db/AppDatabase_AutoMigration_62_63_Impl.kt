package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_62_63_Impl : Migration(62, 63) {
  override fun migrate(connection: SQLiteConnection) {
    // Existing messages get a NULL usage.
    SQLite.execSQL(connection, "ALTER TABLE `messages` ADD COLUMN `usage` TEXT DEFAULT NULL")
  }
}
