/*
 * Rebuilds conversations to add a nullable importSource column with a unique (companionId,
 * importSource) index. Rows are copied to a temporary table, the old table is dropped and the copy
 * renamed, and the indexes are recreated afterwards.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_71_72_Impl : Migration(71, 72) {
  override fun migrate(connection: SQLiteConnection) {
    // companionId defaults to 1 whenever an insert leaves it out.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `companionId` INTEGER NOT NULL DEFAULT 1, `recap` TEXT, `recapUntilAt` INTEGER, `recapUntilId` INTEGER, `followUpMessageId` INTEGER, `followUpAt` INTEGER, `importSource` TEXT)")
    // importSource is left out of the copy, so every existing conversation gets NULL.
    connection.execSQL("INSERT INTO `_new_conversations` (`id`,`title`,`createdAt`,`updatedAt`,`companionId`,`recap`,`recapUntilAt`,`recapUntilId`,`followUpMessageId`,`followUpAt`) SELECT `id`,`title`,`createdAt`,`updatedAt`,`companionId`,`recap`,`recapUntilAt`,`recapUntilId`,`followUpMessageId`,`followUpAt` FROM `conversations`")
    connection.execSQL("DROP TABLE `conversations`")
    connection.execSQL("ALTER TABLE `_new_conversations` RENAME TO `conversations`")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_companionId` ON `conversations` (`companionId`)")
    // SQLite treats NULLs as distinct in unique indexes, so a companion may have any number of
    // conversations with a NULL importSource. A non-null source can occur only once per companion;
    // for example, a second conversation with the same source for companion 2 is rejected.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_conversations_companionId_importSource` ON `conversations` (`companionId`, `importSource`)")
  }
}
