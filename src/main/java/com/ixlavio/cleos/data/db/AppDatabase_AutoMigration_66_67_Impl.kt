/*
 * Gives letters a source type, a title and an envelope, and rebuilds messages to add a letterId
 * column. The letters columns are added in place. The messages table is copied into a temporary
 * table, the old table is dropped and the copy renamed. Its indexes are then recreated and its
 * foreign keys checked.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.room.util.foreignKeyCheck
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_66_67_Impl : Migration(66, 67) {
  override fun migrate(connection: SQLiteConnection) {
    // Existing letters get the 'retrospective' source type and an empty title, since NOT NULL
    // columns added to existing rows need a default.
    connection.execSQL("ALTER TABLE `letters` ADD COLUMN `sourceType` TEXT NOT NULL DEFAULT 'retrospective'")
    connection.execSQL("ALTER TABLE `letters` ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
    connection.execSQL("ALTER TABLE `letters` ADD COLUMN `envelope` TEXT DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `error` TEXT, `toolCalls` TEXT, `reasoning` TEXT, `toolCallId` TEXT, `note` TEXT, `images` TEXT, `audio` TEXT, `thought` TEXT, `quote` TEXT, `proactive` INTEGER NOT NULL DEFAULT 0, `reactions` TEXT, `call` INTEGER, `diaryRequestId` INTEGER, `feedShare` TEXT, `usage` TEXT DEFAULT NULL, `letterId` INTEGER DEFAULT NULL, FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // letterId is absent from the column list, so every copied message gets NULL for it. usage is
    // carried over.
    connection.execSQL("INSERT INTO `_new_messages` (`id`,`conversationId`,`role`,`content`,`createdAt`,`error`,`toolCalls`,`reasoning`,`toolCallId`,`note`,`images`,`audio`,`thought`,`quote`,`proactive`,`reactions`,`call`,`diaryRequestId`,`feedShare`,`usage`) SELECT `id`,`conversationId`,`role`,`content`,`createdAt`,`error`,`toolCalls`,`reasoning`,`toolCallId`,`note`,`images`,`audio`,`thought`,`quote`,`proactive`,`reactions`,`call`,`diaryRequestId`,`feedShare`,`usage` FROM `messages`")
    connection.execSQL("DROP TABLE `messages`")
    connection.execSQL("ALTER TABLE `_new_messages` RENAME TO `messages`")
    // Both indexes were dropped with the old table, so they are recreated after the rename.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_conversationId` ON `messages` (`conversationId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_letterId` ON `messages` (`letterId`)")
    // This fails the migration if any copied message points to a conversationId with no
    // conversation row.
    foreignKeyCheck(connection, "messages")
  }
}
