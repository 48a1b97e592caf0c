/*
 * Upgrades the schema from version 36 to 37 by adding a nullable draftImages text column to
 * chat_groups; existing rows read NULL.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_36_37_Impl : Migration(36, 37) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `chat_groups` ADD COLUMN `draftImages` TEXT DEFAULT NULL")
    }
}
