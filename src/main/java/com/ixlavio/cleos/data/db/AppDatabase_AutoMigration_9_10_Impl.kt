/*
 * Upgrades schema 9 to 10 by adding a nullable audio text column to messages, which is NULL on
 * existing rows.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("unused", "className", "RedundantSuppression")
public class AppDatabase_AutoMigration_9_10_Impl : Migration(9, 10) {
  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("ALTER TABLE `messages` ADD COLUMN `audio` TEXT DEFAULT NULL")
  }
}
