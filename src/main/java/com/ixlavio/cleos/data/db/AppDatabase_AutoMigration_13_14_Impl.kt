/*
 * Upgrades 13 to 14: messages gets a nullable reactions column, and a standalone stickers table is
 * created.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_13_14_Impl : Migration {
  public constructor() : super(13, 14)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `reactions` TEXT DEFAULT NULL")
    // stickers has no foreign key or index. Every column is NOT NULL without a default, so inserts
    // must supply all of them except the autoincrement id.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `stickers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `file` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `aliases` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
  }
}
