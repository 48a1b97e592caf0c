/*
 * Pins the current diagnostic on the IO dispatcher, then sets a hint based on whether a report
 * exists.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun keepCurrentDiagnostic(
    container: AppContainer,
    diagnosticHint: MutableState<String>,
    diagnosticBusy: MutableState<Boolean>,
) {
    try {
        val kept = withContext(Dispatchers.IO) { pinAndReportDiagnostic(container) }
        // When report(true) returns null, kept is false and the user gets the hint that there is
        // no record yet.
        diagnosticHint.value = if (kept) "已保留当前现场，可以复制异常记录。" else "还没有记录，正常聊一次后再看。"
    } finally {
        diagnosticBusy.value = false
    }
}
