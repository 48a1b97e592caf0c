/*
 * Moves the schema from 56 to 57 by creating a schedule table with a single row per companion,
 * which is removed with the companion.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Autonomer Foto-Spiegel: Zeitplan-Zustand für den Gesamtalbum-Blick.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_56_57_Impl : Migration {
  public constructor() : super(56, 57)

  public override fun migrate(connection: SQLiteConnection) {
    // All five columns are NOT NULL without defaults, so every insert must set revision,
    // contextHash and nextAt as well as the keys.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_album_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `contextHash` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
