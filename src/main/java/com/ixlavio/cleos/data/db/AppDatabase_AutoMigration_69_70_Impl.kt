/*
 * Adds validity fields to memories in place. Existing memories are marked 'current', have NULL day
 * bounds, and get the text '[]' as their provenance.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_69_70_Impl : Migration(69, 70) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `memories` ADD COLUMN `temporalState` TEXT NOT NULL DEFAULT 'current'")
    connection.execSQL("ALTER TABLE `memories` ADD COLUMN `validFromDay` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `memories` ADD COLUMN `validUntilDay` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `memories` ADD COLUMN `provenance` TEXT NOT NULL DEFAULT '[]'")
  }
}
