/*
 * Copies words to the clipboard as plain text labelled "message". It suspends, so it must run
 * inside a coroutine.
 */
package com.ixlavio.cleos.ui.chat

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyMessage(clipboard: Clipboard, words: String) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("message", words)))
}
