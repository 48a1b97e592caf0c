/*
 * Upgrades the schema from version 1 to 2 by adding four nullable text columns to the messages
 * table.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
  override fun migrate(connection: SQLiteConnection) {
    // SQLite allows one ADD COLUMN per ALTER TABLE, so each column takes its own statement, and
    // existing rows read NULL.
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `toolCalls` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `reasoning` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `toolCallId` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `note` TEXT DEFAULT NULL")
  }
}
