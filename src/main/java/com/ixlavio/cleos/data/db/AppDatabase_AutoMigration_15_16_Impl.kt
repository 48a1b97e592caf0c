/*
 * Upgrades 15 to 16 by adding three required columns to companions.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_15_16_Impl : Migration {
  public constructor() : super(15, 16)

  public override fun migrate(connection: SQLiteConnection) {
    // Existing companions start with the flag at 0 and with empty strings for URL and model,
    // supplied through the NOT NULL defaults.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `spokenModelOn` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `spokenApiBaseUrl` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `spokenApiModel` TEXT NOT NULL DEFAULT ''")
  }
}
