/*
 * Upgrades the schema from version 26 to 27 by adding a required text column to feed_posts.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class AppDatabase_AutoMigration_26_27_Impl : Migration(26, 27) {
  override fun migrate(connection: SQLiteConnection) {
    // Every existing post gets 'moments'.
    connection.execSQL("ALTER TABLE `feed_posts` ADD COLUMN `kind` TEXT NOT NULL DEFAULT 'moments'")
  }
}
