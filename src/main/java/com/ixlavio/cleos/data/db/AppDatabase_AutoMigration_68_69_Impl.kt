/*
 * Adds a fromGallery column to world_album_photos in place; existing photos get 0.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_68_69_Impl : Migration(68, 69) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `world_album_photos` ADD COLUMN `fromGallery` INTEGER NOT NULL DEFAULT 0")
  }
}
