/*
 * Upgrades the schema from version 27 to 28 by adding a nullable text column to messages, left
 * NULL for existing rows.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_27_28_Impl : Migration(27, 28) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `feedShare` TEXT DEFAULT NULL")
  }
}
