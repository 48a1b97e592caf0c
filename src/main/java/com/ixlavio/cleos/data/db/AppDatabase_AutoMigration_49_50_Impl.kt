/*
 * Upgrades the schema from version 49 to 50 by creating world_outside_schedules. companionId is
 * the primary key, so each companion has at most one row, and the cascading foreign key deletes
 * that row with its companion.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_49_50_Impl : Migration(49, 50) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_outside_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `sourceId` TEXT NOT NULL, `revision` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    }
}
