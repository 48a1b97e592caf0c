/*
 * Moves the schema from 5 to 6 with a nullable column on companions plus a new letters table
 * indexed on companionId.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_5_6_Impl : Migration {
  public constructor() : super(5, 6)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `lastLetterTry` INTEGER DEFAULT NULL")
    // Unlike the later tables, letters has no foreign key, so no cascade removes a companion's
    // letters. deliverAt, readAt and replyTo may be NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `letters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `author` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `deliverAt` INTEGER, `readAt` INTEGER, `replyTo` INTEGER)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_letters_companionId` ON `letters` (`companionId`)")
  }
}
