/*
 * Upgrades the schema from version 35 to 36 by adding a nullable images text column to
 * group_messages; existing rows read NULL.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_35_36_Impl : Migration(35, 36) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `group_messages` ADD COLUMN `images` TEXT DEFAULT NULL")
    }
}
