/*
 * Upgrades the schema from version 3 to 4 by adding a nullable images text column to messages;
 * every existing row reads NULL.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `messages` ADD COLUMN `images` TEXT DEFAULT NULL")
    }
}
