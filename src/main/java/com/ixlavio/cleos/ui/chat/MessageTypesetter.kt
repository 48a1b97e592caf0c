package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.text.style.ClickableSpan
import android.util.LruCache
import android.view.View
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.core.MarkwonTheme
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Typesets a message's Markdown and TeX into spans ([renderMessage]); formula pictures are cached. */
object MessageTypesetter {
    data class Result(val text: CharSequence, val pictures: List<Picture>)
    class Picture(val raw: String, val bitmap: Bitmap)
    data class Key(val tex: String, val px: Float, val ink: Int)

    /** Formula pictures by TeX, size and colour, up to 16 MB. */
    val bitmaps = object : LruCache<Key, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: Key, value: Bitmap) = value.byteCount
    }

    fun render(context: Context, source: String, px: Float, ink: Int, colors: Boolean, width: Int): Result =
        renderMessage(source, context, px, ink, colors, width)

    /** The colour [requested] (a name or #rrggbb) when colours are on and it parses; else [ink]. */
    fun tint(requested: String?, ink: Int, colors: Boolean): Int {
        if (!colors || requested.isNullOrBlank()) return ink
        return runCatching { android.graphics.Color.parseColor(requested.trim()) }.getOrDefault(ink)
    }

    /** Only http and https links without a user name or password are opened. */
    fun safeUrl(url: String): Boolean =
        url.toHttpUrlOrNull()?.let { it.username.isEmpty() && it.password.isEmpty() } == true
}

/** A typeset formula; a tap opens it enlarged. */
internal class FormulaTap(val picture: MessageTypesetter.Picture) : ClickableSpan() {
    override fun onClick(widget: View) = Unit
}

/** Draws Markdown's links, code and quotes in the message's own [ink] at its size [px]. */
internal class MarkwonInkPlugin(private val px: Float, private val ink: Int) : AbstractMarkwonPlugin() {
    override fun configureTheme(builder: MarkwonTheme.Builder) {
        val faint = (ink and 0x00FFFFFF) or 0x22000000
        builder.linkColor(ink)
            .codeTextColor(ink)
            .codeBlockTextColor(ink)
            .codeBackgroundColor(faint)
            .codeBlockBackgroundColor(faint)
            .blockQuoteColor((ink and 0x00FFFFFF) or 0x66000000)
            .listItemColor(ink)
            .headingBreakHeight(0)
            .bulletWidth((px / 3).toInt().coerceAtLeast(1))
            .blockMargin(px.toInt())
    }
}
