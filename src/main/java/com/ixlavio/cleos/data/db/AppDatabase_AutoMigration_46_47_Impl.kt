/*
 * Upgrades the schema from version 46 to 47 by creating world_reading_schedules. Because
 * companionId is the primary key, each companion has at most one row, and the cascading foreign
 * key deletes that row along with its companion.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_46_47_Impl : Migration(46, 47) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_reading_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    }
}
