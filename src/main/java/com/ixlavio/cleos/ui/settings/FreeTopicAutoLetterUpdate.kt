package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.AppContainer

suspend fun updateAutoLetter(container: AppContainer, on: Boolean) {
    // Only autoLetter changes; copy keeps every other setting as it was.
    container.settings.update { it.copy(autoLetter = on) }
}
