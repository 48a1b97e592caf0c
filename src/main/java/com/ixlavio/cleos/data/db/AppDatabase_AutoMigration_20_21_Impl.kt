/*
 * Upgrades the schema from version 20 to 21 by adding a nullable integer column to messages, which
 * is NULL for existing rows.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_20_21_Impl : Migration(20, 21) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `diaryRequestId` INTEGER DEFAULT NULL")
  }
}
