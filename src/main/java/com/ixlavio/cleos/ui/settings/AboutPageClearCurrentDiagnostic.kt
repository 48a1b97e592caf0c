/*
 * Clears stored tool diagnostics on the IO dispatcher, then shows a confirmation hint.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCurrentDiagnostic(
    container: AppContainer,
    diagnosticHint: MutableState<String>,
    diagnosticBusy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { clearDiagnostic(container) }
        diagnosticHint.value = "已清除；之后会重新记录并捕获首次异常。"
    } finally {
        diagnosticBusy.value = false
    }
}
