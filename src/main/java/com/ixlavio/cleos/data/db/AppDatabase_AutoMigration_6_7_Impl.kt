package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "UNCHECKED_CAST")
public class AppDatabase_AutoMigration_6_7_Impl : Migration {
  public constructor() : super(6, 7)
  public override fun migrate(connection: SQLiteConnection) {
    // The memories table, one row per remembered fact of a companion.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `memories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `summary` TEXT NOT NULL, `details` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memories_companionId` ON `memories` (`companionId`)")
  }
}
