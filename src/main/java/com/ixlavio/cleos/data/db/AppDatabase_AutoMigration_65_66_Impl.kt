/*
 * Adds serials, each owned by a companion, and a chapters table that places writings into a serial
 * at a numbered position. Deleting a companion removes its serials. Removing a serial or a writing
 * removes the matching chapter rows through cascades.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

class AppDatabase_AutoMigration_65_66_Impl : Migration(65, 66) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_serials` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_serials_companionId` ON `world_serials` (`companionId`)")
    // The primary key is writingId alone, so a writing belongs to at most one serial. Inserting it
    // into a second serial conflicts with its existing row.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `world_serial_chapters` (`writingId` INTEGER NOT NULL, `serialId` INTEGER NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`writingId`), FOREIGN KEY(`serialId`) REFERENCES `world_serials`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`writingId`) REFERENCES `world_writings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_serial_chapters_serialId` ON `world_serial_chapters` (`serialId`)")
    // No two chapters can share a position within one serial. The same position may repeat across
    // serials, for example position 1 in serial 3 and in serial 4.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_serial_chapters_serialId_position` ON `world_serial_chapters` (`serialId`, `position`)")
  }
}
