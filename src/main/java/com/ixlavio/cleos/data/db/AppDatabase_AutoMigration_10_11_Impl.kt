/*
 * Upgrades the schema from version 10 to 11 by adding one column to messages.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_10_11_Impl : Migration {
  public constructor() : super(10, 11)

  public override fun migrate(connection: SQLiteConnection) {
    // The column is nullable with DEFAULT NULL, so messages stored before the upgrade read null.
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `thought` TEXT DEFAULT NULL")
  }
}
