/*
 * Upgrades the schema from version 29 to 30 by adding a nullable text column to feed_posts, left
 * NULL for existing posts.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_29_30_Impl : Migration(29, 30) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `feed_posts` ADD COLUMN `interactions` TEXT DEFAULT NULL")
  }
}
