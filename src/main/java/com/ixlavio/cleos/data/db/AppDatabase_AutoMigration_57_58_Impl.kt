/*
 * Moves the schema from 57 to 58 by creating a per-companion schedule table with the same columns
 * as world_album_schedules from the previous step.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Autonomer Bilder-Blick: Zeitplan-Zustand für die Streifzüge.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_57_58_Impl : Migration {
  public constructor() : super(57, 58)

  public override fun migrate(connection: SQLiteConnection) {
    // With companionId as the primary key there is one row per companion, so a repeated schedule
    // write has to replace or update rather than plainly insert.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_picture_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `contextHash` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
