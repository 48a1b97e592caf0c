/*
 * Upgrades version 11 to 12 by adding one column to messages.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_11_12_Impl : Migration {
  public constructor() : super(11, 12)

  public override fun migrate(connection: SQLiteConnection) {
    // The column is nullable and defaults to NULL, so older messages read null for quote.
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `quote` TEXT DEFAULT NULL")
  }
}
