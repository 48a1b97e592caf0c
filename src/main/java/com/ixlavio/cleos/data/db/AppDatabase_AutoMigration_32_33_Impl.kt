/*
 * Upgrades the schema from version 32 to 33 by adding a required integer column to group_members,
 * set to 1 for existing members.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_32_33_Impl : Migration(32, 33) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `group_members` ADD COLUMN `active` INTEGER NOT NULL DEFAULT 1")
  }
}
