/*
 * Pins the diagnostics, then returns true only when the pinned report is non-null.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

internal suspend fun pinAndReportDiagnostic(container: AppContainer): Boolean {
    container.toolDiagnostics.pin()
    return container.toolDiagnostics.report(true) != null
}
