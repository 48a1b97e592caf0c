/*
 * Publishes DeepSeek import progress as a status message on the view model.
 */
package com.ixlavio.cleos.ui.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeepSeekImportProgress(private val viewModel: SettingsViewModel) {
    suspend operator fun invoke(processed: Int, total: Int) {
        // Main.immediate sets the field on the main thread and skips redispatch when the caller is
        // already there.
        withContext(Dispatchers.Main.immediate) {
            viewModel.memoryMessage = "正在导入 DeepSeek · $processed / $total 段"
        }
    }
}
