/*
 * Upgrades schema 7 to 8 by adding a nullable replyDueAt integer column to letters, which is NULL
 * on existing rows.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("unused", "className", "RedundantSuppression")
public class AppDatabase_AutoMigration_7_8_Impl : Migration(7, 8) {
  public override fun migrate(connection: SQLiteConnection): Unit {
    connection.execSQL("ALTER TABLE `letters` ADD COLUMN `replyDueAt` INTEGER DEFAULT NULL")
  }
}
