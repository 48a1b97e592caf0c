/*
 * Upgrades the schema from version 43 to 44 by adding two NOT NULL columns to group_members.
 * Existing members get sharePrivateMemories 0 and privateMemoryGrants as the text '[]'.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_43_44_Impl : Migration(43, 44) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `group_members` ADD COLUMN `sharePrivateMemories` INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("ALTER TABLE `group_members` ADD COLUMN `privateMemoryGrants` TEXT NOT NULL DEFAULT '[]'")
    }
}
