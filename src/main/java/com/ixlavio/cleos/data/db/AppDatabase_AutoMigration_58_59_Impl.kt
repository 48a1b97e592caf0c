/*
 * Moves the schema from 58 to 59 with a translation cache whose rows point at either a private or
 * a group message.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Übersetzungs-Cache: Übersetzungen werden gespeichert –
 * je Nachricht und Sprache höchstens eine.
 */
@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_58_59_Impl : Migration {
  public constructor() : super(58, 59)

  public override fun migrate(connection: SQLiteConnection) {
    // Both ids are nullable and cascade from their own message tables. Nothing here requires
    // exactly one of them to be set.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `message_translations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `privateMessageId` INTEGER, `groupMessageId` INTEGER, `language` TEXT NOT NULL, `sourceStamp` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`privateMessageId`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`groupMessageId`) REFERENCES `group_messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // In SQLite, unique indexes treat NULLs as distinct, so (privateMessageId, language) only
    // limits rows whose privateMessageId is set. Group-message rows fall under the next index.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_translations_privateMessageId_language` ON `message_translations` (`privateMessageId`, `language`)")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_translations_groupMessageId_language` ON `message_translations` (`groupMessageId`, `language`)")
  }
}
