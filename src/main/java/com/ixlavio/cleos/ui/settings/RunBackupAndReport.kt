/*
 * Runs a backup action and shows its outcome or error as one message.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.BackupException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 执行一个备份动作，把结果或错误提示给用户。 */
internal suspend fun SettingsViewModel.runBackupAndReport(done: String, action: suspend () -> Any?) {
    // BackupException messages show as-is; other exceptions get a prefix plus their message or
    // class name.
    val msg = try {
        "$done ${action()}"
    } catch (e: Exception) {
        (e as? BackupException)?.message ?: ("出错了：" + (e.message ?: e.javaClass.simpleName))
    }
    // The message is shown on the main thread.
    withContext(Dispatchers.Main) { showBackupMessage(msg) }
}
