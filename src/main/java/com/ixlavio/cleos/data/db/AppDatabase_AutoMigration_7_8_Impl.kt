package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

@Suppress("unused", "className", "RedundantSuppression")
public class AppDatabase_AutoMigration_7_8_Impl : Migration(7, 8) {
  public override fun migrate(connection: SQLiteConnection): Unit {
    // Nullable with a NULL default, so existing letters get no reply deadline.
    SQLite.execSQL(connection, "ALTER TABLE `letters` ADD COLUMN `replyDueAt` INTEGER DEFAULT NULL")
  }
}
