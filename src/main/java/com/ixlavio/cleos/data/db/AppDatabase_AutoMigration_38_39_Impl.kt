/*
 * Upgrades the schema from version 38 to 39 by adding allowInterjections to chat_groups. Because
 * the column is NOT NULL, it needs DEFAULT 0, which fills every existing row.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_38_39_Impl : Migration(38, 39) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `chat_groups` ADD COLUMN `allowInterjections` INTEGER NOT NULL DEFAULT 0")
    }
}
