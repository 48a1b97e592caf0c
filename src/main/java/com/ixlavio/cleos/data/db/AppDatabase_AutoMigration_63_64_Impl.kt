/*
 * Creates the focus_sessions table. Its primary key is a text id rather than an autoincrement
 * integer, so each insert must supply the id. Only taskId and endedAt may be null.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_63_64_Impl : Migration(63, 64) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `focus_sessions` (`id` TEXT NOT NULL, `taskId` INTEGER, `title` TEXT NOT NULL, `phase` TEXT NOT NULL, `status` TEXT NOT NULL, `plannedMs` INTEGER NOT NULL, `remainingMs` INTEGER NOT NULL, `segmentElapsed` INTEGER NOT NULL, `boot` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `restMinutes` INTEGER NOT NULL, PRIMARY KEY(`id`))")
  }
}
