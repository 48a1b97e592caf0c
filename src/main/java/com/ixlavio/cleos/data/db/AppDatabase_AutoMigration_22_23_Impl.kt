/*
 * Upgrades the schema from version 22 to 23 by adding two required integer columns to companions
 * and two nullable integer columns to conversations.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_22_23_Impl : Migration(22, 23) {
  override fun migrate(connection: SQLiteConnection) {
    // Existing companions get 0 here and 60 in the next column.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `followUpEnabled` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `followUpDelaySeconds` INTEGER NOT NULL DEFAULT 60")
    // Both conversation columns are nullable, so existing conversations hold NULL in them.
    connection.execSQL("ALTER TABLE `conversations` ADD COLUMN `followUpMessageId` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `conversations` ADD COLUMN `followUpAt` INTEGER DEFAULT NULL")
  }
}
