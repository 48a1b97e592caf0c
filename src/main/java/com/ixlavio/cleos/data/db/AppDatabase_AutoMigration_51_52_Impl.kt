/*
 * Moves the schema from version 51 to 52 by creating one per-companion table. No existing rows are
 * touched.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_51_52_Impl : Migration {
  public constructor() : super(51, 52)

  public override fun migrate(connection: SQLiteConnection) {
    // companionId is both the primary key and a cascading foreign key, so each companion has at
    // most one row, and that row is removed with the companion.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_topic_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, `lastQuery` TEXT NOT NULL, `lastQueryAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
