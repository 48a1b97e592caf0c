/*
 * Upgrades the schema from version 42 to 43 by giving companions two NOT NULL integer columns.
 * Existing companions start with incomingCallIntervalMinutes 120 and incomingCallDailyMax 4.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_42_43_Impl : Migration(42, 43) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `companions` ADD COLUMN `incomingCallIntervalMinutes` INTEGER NOT NULL DEFAULT 120")
        connection.execSQL("ALTER TABLE `companions` ADD COLUMN `incomingCallDailyMax` INTEGER NOT NULL DEFAULT 4")
    }
}
