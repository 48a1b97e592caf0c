/*
 * Upgrades 16 to 17 by creating the favorites table and an index on its companionId.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_16_17_Impl : Migration {
  public constructor() : super(16, 17)

  public override fun migrate(connection: SQLiteConnection) {
    // removedAt is the only nullable column. No foreign keys are declared, so companionId and
    // conversationId are not checked against their tables.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `sourceKey` TEXT NOT NULL, `parts` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `note` TEXT NOT NULL, `removedAt` INTEGER)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_companionId` ON `favorites` (`companionId`)")
  }
}
