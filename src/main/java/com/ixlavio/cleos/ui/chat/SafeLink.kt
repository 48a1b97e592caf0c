package com.ixlavio.cleos.ui.chat

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** 只画下划线、点击无反应的链接样式。 */
internal class SafeLink(val url: String) : ClickableSpan() {
    /**
     * Tapping does nothing; url is only carried with the span.
     */
    override fun onClick(widget: View) {
        // Intentionally inert: the link is never opened.
    }

    /**
     * Only the underline marks the span as a link.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        // No ds.color: the text keeps its own color.
    }
}
