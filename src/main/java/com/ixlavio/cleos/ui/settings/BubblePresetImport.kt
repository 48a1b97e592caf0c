/*
 * Reads a bubble preset back from a stream through BubblePackage.import_, the inverse of the
 * export path.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.BubblePackage
import com.ixlavio.cleos.data.BubblePreset
import java.io.InputStream

class BubblePresetImport(private val open: () -> InputStream?, private val viewModel: SettingsViewModel) {
    /**
     * A null stream throws, and the stream is closed after import.
     */
    suspend operator fun invoke(): BubblePreset = (open() ?: error("无法打开文件。")).use { input -> BubblePackage(viewModel.c.images).import_(input) }
}
