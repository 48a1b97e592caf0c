/*
 * Exposes BackupService.withTransferBackup as an invokable object that passes the transfer backup
 * file to onFile.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.BackupService
import java.io.File

class DesktopTransferFunction(private val backupService: BackupService) {
    suspend operator fun invoke(onFile: (File) -> Unit) {
        backupService.withTransferBackup(onFile)
    }
}
