/*
 * Upgrades the schema from version 37 to 38 by adding two nullable text columns, draftAudio on
 * chat_groups and audio on group_messages; existing rows in both tables read NULL.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_37_38_Impl : Migration(37, 38) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `chat_groups` ADD COLUMN `draftAudio` TEXT DEFAULT NULL")
        connection.execSQL("ALTER TABLE `group_messages` ADD COLUMN `audio` TEXT DEFAULT NULL")
    }
}
