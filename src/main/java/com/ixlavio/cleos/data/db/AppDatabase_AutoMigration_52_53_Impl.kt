/*
 * Moves the schema from 52 to 53 by creating two tables that hang off companions and
 * world_articles, along with their indexes. Both tables have cascading foreign keys to both
 * parents, so deleting a companion or an article removes the rows that depend on it.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Lesezeichen + Regal: nur neue Tabellen — auto-generiert.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_52_53_Impl : Migration {
  public constructor() : super(52, 53)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `offset` INTEGER NOT NULL, `label` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_bookmarks_companionId` ON `world_bookmarks` (`companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_bookmarks_articleId` ON `world_bookmarks` (`articleId`)")
    // The unique pair (articleId, offset) means a second bookmark at the same offset of the same
    // article violates this index.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_bookmarks_articleId_offset` ON `world_bookmarks` (`articleId`, `offset`)")
    // articleId alone is the primary key, so an article is on the shelf at most once, whatever its
    // companionId.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_shelf` (`articleId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `series` TEXT NOT NULL, `issue` TEXT NOT NULL, PRIMARY KEY(`articleId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_shelf_companionId` ON `world_shelf` (`companionId`)")
  }
}
