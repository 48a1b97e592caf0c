/*
 * Moves the database from schema version 72 to 73 by adding a table of saved chat versions and a
 * table of the messages held under each version. Every statement uses IF NOT EXISTS, so a table or
 * index that is already there is skipped rather than making the upgrade fail. Each version row
 * points to a conversation. Each stored message points to a version row. When foreign keys are
 * enforced, deleting a conversation deletes its versions, and deleting a version deletes its
 * messages.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("unused", "className", "RedundantSuppression")
public class AppDatabase_AutoMigration_72_73_Impl : Migration(72, 73) {
  public override fun migrate(connection: SQLiteConnection): Unit {
    // rootId alone is the primary key, so there is at most one version row per root.
    // conversationId, groupId and displayId are each indexed for lookups.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_versions` (`rootId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `displayId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `preview` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`rootId`), FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_versions_conversationId` ON `chat_versions` (`conversationId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_versions_groupId` ON `chat_versions` (`groupId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_versions_displayId` ON `chat_versions` (`displayId`)")
    // The primary key is the message id alone, so one message id cannot be stored under two
    // different version roots. The flag columns proactive and letterRequested default to 0.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_version_messages` (`versionRoot` INTEGER NOT NULL, `id` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `error` TEXT, `toolCalls` TEXT, `reasoning` TEXT, `toolCallId` TEXT, `note` TEXT, `images` TEXT, `audio` TEXT, `thought` TEXT, `quote` TEXT, `proactive` INTEGER NOT NULL DEFAULT 0, `reactions` TEXT, `call` INTEGER, `diaryRequestId` INTEGER, `feedShare` TEXT, `usage` TEXT DEFAULT NULL, `letterId` INTEGER DEFAULT NULL, `letterRequested` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`versionRoot`) REFERENCES `chat_versions`(`rootId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_version_messages_versionRoot` ON `chat_version_messages` (`versionRoot`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_version_messages_conversationId` ON `chat_version_messages` (`conversationId`)")
  }
}
