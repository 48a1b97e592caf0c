/*
 * Moves the schema from 53 to 54 by creating a table of picture metadata with an index on
 * companionId. Every column is NOT NULL with no default, so each insert must supply every value.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_53_54_Impl : Migration {
  public constructor() : super(53, 54)

  public override fun migrate(connection: SQLiteConnection) {
    // Keyed by articleId, so each article holds at most one picture row. That row is deleted along
    // with its article or its companion.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_pictures` (`articleId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `file` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `credit` TEXT NOT NULL, `description` TEXT NOT NULL, `license` TEXT NOT NULL, `licenseUrl` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, `sha256` TEXT NOT NULL, PRIMARY KEY(`articleId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_pictures_companionId` ON `world_pictures` (`companionId`)")
  }
}
