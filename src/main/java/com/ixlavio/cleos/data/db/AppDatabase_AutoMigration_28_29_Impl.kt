/*
 * Upgrades the schema from version 28 to 29 by adding a nullable text column to feed_posts, left
 * NULL for existing posts.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_28_29_Impl : Migration(28, 29) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `feed_posts` ADD COLUMN `images` TEXT DEFAULT NULL")
  }
}
