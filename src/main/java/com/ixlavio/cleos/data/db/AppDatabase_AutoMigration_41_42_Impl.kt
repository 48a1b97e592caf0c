/*
 * Upgrades the schema from version 41 to 42 by adding a nullable userAvatar text column to
 * companions; existing rows read NULL.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_41_42_Impl : Migration(41, 42) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `companions` ADD COLUMN `userAvatar` TEXT DEFAULT NULL")
    }
}
