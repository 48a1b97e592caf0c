/*
 * Upgrades the schema from version 34 to 35 by adding a required text column to group_messages,
 * with '{}' for existing rows.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_34_35_Impl : Migration(34, 35) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `group_messages` ADD COLUMN `toolTrace` TEXT NOT NULL DEFAULT '{}'")
  }
}
