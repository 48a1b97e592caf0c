/*
 * Upgrades the schema from version 25 to 26 by creating the feed_posts table.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_25_26_Impl : Migration(25, 26) {
  override fun migrate(connection: SQLiteConnection) {
    // authorId has no foreign key, so no constraint ties it to another table; the last three
    // columns may be NULL.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_posts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authorId` INTEGER NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `liked` INTEGER NOT NULL, `comments` TEXT, `sourceUrl` TEXT, `sourceTitle` TEXT)")
  }
}
