/*
 * Function object that forwards a bitmap and its name to SettingsViewModel.importBubbleComponent,
 * usable as a (Bitmap, String) -> Unit.
 */
package com.ixlavio.cleos.ui.settings

import android.graphics.Bitmap

internal class BubbleLabComponentImporter(private val receiver: SettingsViewModel) :
    (Bitmap, String) -> Unit {
        override fun invoke(bitmap: Bitmap, name: String) =
            receiver.importBubbleComponent(bitmap, name)
    }
