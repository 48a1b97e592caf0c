/*
 * Builds two text styles from one chosen font size: body at that size and small one size below,
 * each with a line height 1.6 times its size. For example, size 15 gives a 24 sp body line and a
 * 22.4 sp small line.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * The chat's type scale: one size drives the body style and a small style one step under it.
 * [SIZES] lists the sizes to choose from, [DEFAULT] is the default.
 */
class ChatType(val size: Int) {
    val body = style(size)
    val small = style(size - 1)

    companion object {
        const val DEFAULT = 15
        private const val LINE = 1.6f
        val SIZES = listOf(14, 15, 16, 17)
        // line height is fontSize × LINE, centered and trimmed on both sides
        private fun style(sp: Int) = TextStyle(
            fontSize = sp.sp,
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center,
                LineHeightStyle.Trim.Both),
            lineHeight = (sp * LINE).sp,
        )
    }
}
