package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView

/**
 * The text of a message. It is neither focusable, long-clickable nor selectable; the link span
 * under a touch point is found through [spanAt].
 */
internal class MessageTextView(context: Context) : TextView(context) {
    /** Called with the link span that should be opened. */
    var open: (ClickableSpan) -> Unit = {}

    init {
        setPadding(0, 0, 0, 0)
        includeFontPadding = false
        isFocusable = false
        isLongClickable = false
        setTextIsSelectable(false)
    }

    /** The link span under (touchX, touchY), if any; else null. */
    fun spanAt(touchX: Float, touchY: Float): ClickableSpan? {
        val layout = layout ?: return null
        val spanned = text as? Spanned ?: return null
        // Converts view coordinates to layout coordinates by removing padding and adding scroll.
        val ty = touchY.toInt() - totalPaddingTop + scrollY
        // getLineForVertical clamps to the first or last line, so a touch above or below the text
        // would otherwise pick a line.
        if (ty < 0 || ty >= layout.height) return null
        val line = layout.getLineForVertical(ty)
        val tx = touchX - totalPaddingLeft + scrollX
        // getOffsetForHorizontal clamps to the nearest offset, so blank space past a line's end
        // would otherwise hit its last character.
        if (tx < layout.getLineLeft(line) || tx > layout.getLineRight(line)) return null
        val off = layout.getOffsetForHorizontal(line, tx)
        return spanned.getSpans(off, off, ClickableSpan::class.java).firstOrNull()
    }

}
