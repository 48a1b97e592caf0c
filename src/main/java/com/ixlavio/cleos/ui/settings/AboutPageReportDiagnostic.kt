/*
 * Returns the diagnostics report for the given pinned flag; the result may be null.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

internal suspend fun reportDiagnostic(
    container: AppContainer,
    pinned: Boolean,
): String? = container.toolDiagnostics.report(pinned)
