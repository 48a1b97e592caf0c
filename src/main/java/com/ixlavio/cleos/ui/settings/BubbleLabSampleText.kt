/*
 * Shows a fixed Chinese sample sentence in the given ink colour, using the body text style of the
 * given ChatType.
 */
package com.ixlavio.cleos.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ixlavio.cleos.ui.chat.ChatType

@Composable
internal fun BubbleLabSampleText(ink: Color, type: ChatType) {
    Text("想和你说件小事。", color = ink, style = type.body)
}
