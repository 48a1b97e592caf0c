/*
 * Moves the schema from 55 to 56 in three steps: a nullable column on the reading state, a
 * per-companion table of photo records, and a table of looks at those photos. Photos and looks
 * both cascade from companions. Looks also cascade from their photo, so deleting a photo clears
 * its looks.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Foto-Spiegel: Picture-Token am Zustand + Album + Blick-Tabelle.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_55_56_Impl : Migration {
  public constructor() : super(55, 56)

  public override fun migrate(connection: SQLiteConnection) {
    // The column is nullable with default NULL, so rows already in world_reading_state read NULL
    // after the upgrade.
    connection.execSQL("ALTER TABLE `world_reading_state` ADD COLUMN `albumPhotoId` INTEGER DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_album_photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `file` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `caption` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_album_photos_companionId` ON `world_album_photos` (`companionId`)")
    // Because this index is unique on file, inserting a file value that is already stored violates
    // it.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_album_photos_file` ON `world_album_photos` (`file`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_album_looks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `photoId` INTEGER NOT NULL, `photoSha256` TEXT NOT NULL, `runId` TEXT NOT NULL, `content` TEXT NOT NULL, `question` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`photoId`) REFERENCES `world_album_photos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_album_looks_companionId` ON `world_album_looks` (`companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_album_looks_photoId` ON `world_album_looks` (`photoId`)")
    // As with picture looks, runId is unique across all album looks, so each run stores at most
    // one row.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_album_looks_runId` ON `world_album_looks` (`runId`)")
  }
}
