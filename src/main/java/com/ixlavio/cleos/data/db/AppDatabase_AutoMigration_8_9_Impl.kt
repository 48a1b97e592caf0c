/*
 * Upgrades schema 8 to 9 by adding a deepThinking flag to companions and three nullable recap
 * columns to conversations.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("unused", "className", "RedundantSuppression")
public class AppDatabase_AutoMigration_8_9_Impl : Migration(8, 9) {
  public override fun migrate(connection: SQLiteConnection): Unit {
    // SQLite rejects adding a NOT NULL column without a default, so DEFAULT 0 lets existing rows
    // pass.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `deepThinking` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `conversations` ADD COLUMN `recap` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `conversations` ADD COLUMN `recapUntilAt` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `conversations` ADD COLUMN `recapUntilId` INTEGER DEFAULT NULL")
  }
}
