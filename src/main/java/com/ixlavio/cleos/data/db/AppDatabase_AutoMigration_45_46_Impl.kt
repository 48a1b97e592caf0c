/*
 * Upgrades the schema from version 45 to 46 by adding failureCode to world_reading_state, filled
 * with empty text on existing rows. It then passes the same connection to the WorldRetryBudget
 * spec's onPostMigrate.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_45_46_Impl : Migration(45, 46) {
    private val callback = AppDatabase.WorldRetryBudget() as AutoMigrationSpec

    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `world_reading_state` ADD COLUMN `failureCode` TEXT NOT NULL DEFAULT ''")
        // This runs after the ALTER, so the column already exists when the callback uses the
        // connection.
        callback.onPostMigrate(connection)
    }
}
