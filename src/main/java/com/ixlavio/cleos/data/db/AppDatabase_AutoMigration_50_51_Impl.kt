/*
 * Upgrades the schema from version 50 to 51 by adding searchQuery to world_articles as NOT NULL
 * text; existing rows get empty text.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_50_51_Impl : Migration(50, 51) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `world_articles` ADD COLUMN `searchQuery` TEXT NOT NULL DEFAULT ''")
    }
}
