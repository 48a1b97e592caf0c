/*
 * Empties the container's tool diagnostics. clearCurrentDiagnostic calls it on the IO dispatcher.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

internal suspend fun clearDiagnostic(container: AppContainer) {
    container.toolDiagnostics.clear()
}
