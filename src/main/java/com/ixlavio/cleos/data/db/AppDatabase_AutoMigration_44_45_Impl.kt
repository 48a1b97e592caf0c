/*
 * Upgrades the schema from version 44 to 45 by creating three tables, world_articles, world_notes
 * and world_reading_state, and their indexes. Each table has a foreign key to companions with ON
 * DELETE CASCADE, so removing a companion removes its rows in all three tables. Every statement
 * uses IF NOT EXISTS, so an object that already exists is skipped rather than raising an error.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_44_45_Impl : Migration(44, 45) {
    override fun migrate(connection: SQLiteConnection) {
        // readAt is the only nullable column here; readOffset is required, so every insert must
        // supply it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_articles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `source` TEXT NOT NULL, `content` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `readOffset` INTEGER NOT NULL, `readAt` INTEGER, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_articles_companionId` ON `world_articles` (`companionId`)")
        // A companion can hold at most one article per fingerprint, so a second insert with the
        // same companionId and fingerprint fails with a constraint error. Another companion may
        // reuse that fingerprint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_articles_companionId_fingerprint` ON `world_articles` (`companionId`, `fingerprint`)")
        // Each note belongs to one article and one companion, and deleting either one deletes the
        // note. quoteStart is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `runId` TEXT NOT NULL, `content` TEXT NOT NULL, `question` TEXT NOT NULL, `quote` TEXT NOT NULL, `quoteStart` INTEGER, `fromOffset` INTEGER NOT NULL, `toOffset` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_notes_companionId` ON `world_notes` (`companionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_notes_articleId` ON `world_notes` (`articleId`)")
        // This index is unique over the whole table rather than per companion, so no two notes
        // anywhere can share a runId.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_notes_runId` ON `world_notes` (`runId`)")
        // companionId is the primary key, so each companion has at most one reading-state row.
        // token is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_reading_state` (`companionId` INTEGER NOT NULL, `day` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `token` TEXT, `status` TEXT NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    }
}
