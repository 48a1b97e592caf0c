/*
 * Upgrades the schema from version 61 to 62 by adding journey topics and ordered journey items
 * that link topics to articles, and by rebuilding world_articles. The rebuild copies every row
 * into a temporary table, drops the old table and renames the copy, then recreates its indexes.
 * One of those indexes is a unique (id, companionId) index, which world_journey_items uses as the
 * parent key of a composite foreign key. The migration ends by checking the foreign keys of the
 * rebuilt table.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.room.util.foreignKeyCheck
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_61_62_Impl : Migration(61, 62) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_journey_topics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_topics_companionId` ON `world_journey_topics` (`companionId`)")
    // This unique (id, companionId) index lets the pair serve as a parent key for composite
    // foreign keys, since SQLite requires a parent key to be a primary key or to have a unique
    // index. Because id alone is already unique, it adds no new limit on rows.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_journey_topics_id_companionId` ON `world_journey_topics` (`id`, `companionId`)")
    // The primary key (topicId, articleId) lets an article appear once per topic. Both foreign
    // keys share companionId, so a topic and its article must belong to the same companion.
    // Deleting either parent deletes the item.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_journey_items` (`topicId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`topicId`, `articleId`), FOREIGN KEY(`topicId`, `companionId`) REFERENCES `world_journey_topics`(`id`, `companionId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`, `companionId`) REFERENCES `world_articles`(`id`, `companionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_items_articleId_companionId` ON `world_journey_items` (`articleId`, `companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_items_topicId_companionId` ON `world_journey_items` (`topicId`, `companionId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_items_companionId` ON `world_journey_items` (`companionId`)")
    // Two items in one topic cannot hold the same position. For example, swapping positions 0 and
    // 1 with two separate updates fails on the first update.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_journey_items_topicId_position` ON `world_journey_items` (`topicId`, `position`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_world_articles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `source` TEXT NOT NULL, `content` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `readOffset` INTEGER NOT NULL, `readAt` INTEGER, `space` TEXT NOT NULL DEFAULT 'study', `originUrl` TEXT NOT NULL DEFAULT '', `published` TEXT NOT NULL DEFAULT '', `searchQuery` TEXT NOT NULL DEFAULT '', FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // All columns are copied by name, so ids are kept and existing references to articles still
    // match.
    connection.execSQL("INSERT INTO `_new_world_articles` (`id`,`companionId`,`title`,`source`,`content`,`fingerprint`,`createdAt`,`readOffset`,`readAt`,`space`,`originUrl`,`published`,`searchQuery`) SELECT `id`,`companionId`,`title`,`source`,`content`,`fingerprint`,`createdAt`,`readOffset`,`readAt`,`space`,`originUrl`,`published`,`searchQuery` FROM `world_articles`")
    connection.execSQL("DROP TABLE `world_articles`")
    connection.execSQL("ALTER TABLE `_new_world_articles` RENAME TO `world_articles`")
    // Indexes are dropped together with the old table, so they are recreated on the renamed one.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_articles_companionId` ON `world_articles` (`companionId`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_articles_companionId_fingerprint` ON `world_articles` (`companionId`, `fingerprint`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_articles_id_companionId` ON `world_articles` (`id`, `companionId`)")
    // This fails the migration if any rebuilt article row violates its foreign key, for example a
    // companionId with no companion row.
    foreignKeyCheck(connection, "world_articles")
  }
}
