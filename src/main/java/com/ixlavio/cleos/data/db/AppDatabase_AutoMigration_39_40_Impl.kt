/*
 * Upgrades the schema from version 39 to 40 by adding voiceChoices to companions. Since the column
 * is NOT NULL, every existing companion gets the text '{}'.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_39_40_Impl : Migration(39, 40) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `companions` ADD COLUMN `voiceChoices` TEXT NOT NULL DEFAULT '{}'")
    }
}
