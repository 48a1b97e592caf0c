/*
 * Ends a backup run: records the message, clears the busy flag, and syncs undo availability.
 */
package com.ixlavio.cleos.ui.settings

internal fun runBackupFinish(
    model: SettingsViewModel,
    message: String,
) {
    model.backupMessage = message
    model.backupBusy = false
    model.canUndoRestore = model.c.backup.hasSnapshot
}
