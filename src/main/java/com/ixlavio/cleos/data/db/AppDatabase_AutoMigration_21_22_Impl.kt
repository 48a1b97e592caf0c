/*
 * Upgrades the schema from version 21 to 22 by adding a required integer column to companions.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_21_22_Impl : Migration(21, 22) {
  override fun migrate(connection: SQLiteConnection) {
    // Every existing companion row receives 3 from the default.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `replyWaitSeconds` INTEGER NOT NULL DEFAULT 3")
  }
}
