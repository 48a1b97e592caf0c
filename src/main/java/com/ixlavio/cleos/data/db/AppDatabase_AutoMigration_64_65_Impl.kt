/*
 * Extends focus_sessions in place with companion details and start and end reply fields, so
 * existing sessions are kept. SQLite can add a NOT NULL column only if it has a non-null default,
 * so each such column gets one: old rows get companionName '' and both reply statuses 'off'.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_64_65_Impl : Migration(64, 65) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `focus_sessions` ADD COLUMN `companionId` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `focus_sessions` ADD COLUMN `companionName` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `focus_sessions` ADD COLUMN `startReplyStatus` TEXT NOT NULL DEFAULT 'off'")
    connection.execSQL("ALTER TABLE `focus_sessions` ADD COLUMN `startReply` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `focus_sessions` ADD COLUMN `endReplyStatus` TEXT NOT NULL DEFAULT 'off'")
    connection.execSQL("ALTER TABLE `focus_sessions` ADD COLUMN `endReply` TEXT DEFAULT NULL")
  }
}
