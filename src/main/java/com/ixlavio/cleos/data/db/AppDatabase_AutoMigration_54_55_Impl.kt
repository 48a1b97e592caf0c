/*
 * Moves the schema from 54 to 55 with a new nullable reading-state column and a table of picture
 * looks.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Bilder-Blick: Picture-Token am Zustand + die Blick-Tabelle.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_54_55_Impl : Migration {
  public constructor() : super(54, 55)

  public override fun migrate(connection: SQLiteConnection) {
    // The column is nullable with default NULL, so existing reading-state rows simply read NULL
    // and need no backfill.
    connection.execSQL("ALTER TABLE `world_reading_state` ADD COLUMN `pictureArticleId` INTEGER DEFAULT NULL")
    // References world_pictures.articleId, which is that table's primary key, so removing a
    // picture row removes its looks as well.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_picture_looks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `pictureSha256` TEXT NOT NULL, `runId` TEXT NOT NULL, `content` TEXT NOT NULL, `question` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_pictures`(`articleId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_picture_looks_companionId` ON `world_picture_looks` (`companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_picture_looks_articleId` ON `world_picture_looks` (`articleId`)")
    // The unique runId allows at most one look per run, so a retried run cannot store a second
    // row.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_picture_looks_runId` ON `world_picture_looks` (`runId`)")
  }
}
