/*
 * Adds a nullable usage text column to messages in place; existing rows get NULL.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_62_63_Impl : Migration(62, 63) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `usage` TEXT DEFAULT NULL")
  }
}
