/*
 * Upgrades 14 to 15 by adding a nullable INTEGER column to messages.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_14_15_Impl : Migration {
  public constructor() : super(14, 15)

  public override fun migrate(connection: SQLiteConnection) {
    // Messages from before the upgrade read NULL for call.
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `call` INTEGER DEFAULT NULL")
  }
}
