/*
 * Moves the schema from 60 to 61 by creating a table of writings and a per-companion schedule
 * table shaped like the album and picture schedules. Both tables cascade from companions.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_60_61_Impl : Migration {
  public constructor() : super(60, 61)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_writings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `runId` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_writings_companionId` ON `world_writings` (`companionId`)")
    // The unique runId stores at most one writing per run, so a retried run cannot add a second
    // row.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_writings_runId` ON `world_writings` (`runId`)")
    // Keyed by companionId, so each companion has at most one schedule row here.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_writing_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `contextHash` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
