package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_50_51_Impl : Migration(50, 51) {
    override fun migrate(connection: SQLiteConnection) {
        // The NOT NULL column needs a default, and that default fills every existing article.
        SQLite.execSQL(connection, "ALTER TABLE `world_articles` ADD COLUMN `searchQuery` TEXT NOT NULL DEFAULT ''")
    }
}
