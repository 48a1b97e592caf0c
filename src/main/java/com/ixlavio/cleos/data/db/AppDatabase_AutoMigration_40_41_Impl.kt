/*
 * Upgrades the schema from version 40 to 41. It gives companions an incomingCallsEnabled flag that
 * starts at 0 on existing rows, then creates the incoming_calls table and one index on each of its
 * three foreign-key columns.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_40_41_Impl : Migration(40, 41) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `companions` ADD COLUMN `incomingCallsEnabled` INTEGER NOT NULL DEFAULT 0")
        // Rows are keyed by a text id. Deleting a companion or a conversation deletes its calls,
        // while deleting the referenced message only sets recordId to NULL, which is why recordId
        // is the one nullable reference.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `incoming_calls` (`id` TEXT NOT NULL, `companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `conversationCreatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `recordId` INTEGER, `status` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`recordId`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Each of these indexes covers one foreign-key column, so finding the calls that belong to
        // a given parent row does not need a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_incoming_calls_companionId` ON `incoming_calls` (`companionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_incoming_calls_conversationId` ON `incoming_calls` (`conversationId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_incoming_calls_recordId` ON `incoming_calls` (`recordId`)")
    }
}
