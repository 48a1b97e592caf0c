/*
 * Moves the schema from 59 to 60 by adding one text column to companions.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_59_60_Impl : Migration {
  public constructor() : super(59, 60)

  public override fun migrate(connection: SQLiteConnection) {
    // A NOT NULL column needs this default, which also puts 'natural' into every existing
    // companion row.
    connection.execSQL("ALTER TABLE `companions` ADD COLUMN `messageStyle` TEXT NOT NULL DEFAULT 'natural'")
  }
}
