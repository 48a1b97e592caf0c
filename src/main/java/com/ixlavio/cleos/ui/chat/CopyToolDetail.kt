package com.ixlavio.cleos.ui.chat

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * Works like copying a message, except the caller picks the clip label.
 */
private suspend fun copyToolDetail(clipboard: Clipboard, label: String, text: String) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText(label, text)))
}
