/*
 * Upgrades the schema from version 31 to 32 by creating four group chat tables and their indexes,
 * in parent-first order: chat_groups, then group_members, group_turns and group_messages. Every
 * child table references chat_groups with a cascading delete, so removing a group removes its
 * members, turns and messages.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_31_32_Impl : Migration(31, 32) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `nextSpeaker` INTEGER NOT NULL, `draft` TEXT NOT NULL, `mentions` TEXT NOT NULL)")
    // The composite primary key lets a companion appear at most once per group; companionId has no
    // foreign key of its own.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT, `emoji` TEXT, PRIMARY KEY(`groupId`, `companionId`), FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // userMessageId has no foreign key, so nothing checks it against a message table.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `group_turns` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `userMessageId` INTEGER NOT NULL, `targets` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_turns_groupId` ON `group_turns` (`groupId`)")
    // turnId is nullable; when it is set, deleting the turn deletes its messages as well.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `speakerId` INTEGER, `speakerName` TEXT NOT NULL, `speakerAvatar` TEXT, `speakerEmoji` TEXT, `turnId` INTEGER, `status` TEXT NOT NULL, `error` TEXT, `mentions` TEXT NOT NULL, FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`turnId`) REFERENCES `group_turns`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupId` ON `group_messages` (`groupId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_turnId` ON `group_messages` (`turnId`)")
    // SQLite treats NULLs as distinct in a unique index, so rows with a NULL turnId or speakerId
    // escape this rule; otherwise each speaker has at most one message per turn.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_messages_turnId_speakerId` ON `group_messages` (`turnId`, `speakerId`)")
  }
}
