/*
 * Upgrades the schema from version 4 to 5. It adds a nullable companionId to diary_entries,
 * creates the companions table, and rebuilds conversations through a copy table so that it gains a
 * required companionId and an index on it. Finally it runs the OneTaBefore spec's onPostMigrate on
 * the same connection.
 */
package com.ixlavio.cleos.data.db

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

internal class AppDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
    private val callback = AppDatabase.OneTaBefore() as AutoMigrationSpec

    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `diary_entries` ADD COLUMN `companionId` INTEGER DEFAULT NULL")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `companions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `persona` TEXT NOT NULL, `apiBaseUrl` TEXT NOT NULL, `apiModel` TEXT NOT NULL, `avatar` TEXT, `avatarEmoji` TEXT, `knownSince` INTEGER, `createdAt` INTEGER NOT NULL)")
        // In the copy table, companionId is NOT NULL with DEFAULT 1, and that default is the value
        // every copied row receives.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `companionId` INTEGER NOT NULL DEFAULT 1)")
        // companionId is left out of the column list, so the default fills it. For example, a
        // conversation with id 7 keeps id 7 and gets companionId 1, so references to conversation
        // ids stay valid.
        connection.execSQL("INSERT INTO `_new_conversations` (`id`,`title`,`createdAt`,`updatedAt`) SELECT `id`,`title`,`createdAt`,`updatedAt` FROM `conversations`")
        // The old table is dropped only after its rows have been copied, and the copy then takes
        // over its name.
        connection.execSQL("DROP TABLE `conversations`")
        connection.execSQL("ALTER TABLE `_new_conversations` RENAME TO `conversations`")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_companionId` ON `conversations` (`companionId`)")
        // The callback runs last, after companions exists and conversations has been rebuilt. None
        // of the statements above inserts the companion with id 1 that every copied conversation
        // now points to.
        callback.onPostMigrate(connection)
    }
}
