/*
 * Upgrades the schema from version 48 to 49 by adding NOT NULL text columns. Existing articles get
 * space 'study' and empty text for originUrl and published.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_48_49_Impl : Migration(48, 49) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `world_articles` ADD COLUMN `space` TEXT NOT NULL DEFAULT 'study'")
        connection.execSQL("ALTER TABLE `world_articles` ADD COLUMN `originUrl` TEXT NOT NULL DEFAULT ''")
        connection.execSQL("ALTER TABLE `world_articles` ADD COLUMN `published` TEXT NOT NULL DEFAULT ''")
        // world_reading_state gets the same space column with the same 'study' default, so
        // existing rows in both tables start in the same space.
        connection.execSQL("ALTER TABLE `world_reading_state` ADD COLUMN `space` TEXT NOT NULL DEFAULT 'study'")
    }
}
