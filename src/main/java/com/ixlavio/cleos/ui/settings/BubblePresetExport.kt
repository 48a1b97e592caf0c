/*
 * Exports a bubble preset into the stream from the supplied opener, using BubblePackage built over
 * viewModel.c.images.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.BubblePackage
import com.ixlavio.cleos.data.BubblePreset
import java.io.OutputStream

class BubblePresetExport(private val open: () -> OutputStream?, private val viewModel: SettingsViewModel, private val preset: BubblePreset) {
    /**
     * A null stream throws an error, and use closes the stream even when export fails.
     */
    suspend operator fun invoke() {
        (open() ?: error("无法创建文件。")).use { output -> BubblePackage(viewModel.c.images).export(preset, output) }
    }
}
