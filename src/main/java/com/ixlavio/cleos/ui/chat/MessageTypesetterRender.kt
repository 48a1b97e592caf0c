/*
 * Turns a chat message into styled text for display and collects the formula images made along the
 * way. MessageMarkup.scan yields Markdown with tokens in it, and Markwon renders that Markdown.
 * Each token is then found in the rendered text and replaced in a fixed order: styled text
 * fragments first, then formulas, then tinted ranges. Formulas become styled text or cached LaTeX
 * bitmaps with tap spans. Link spans are filtered both before and after Linkify, so only links
 * that pass safeUrl stay clickable.
 */
package com.ixlavio.cleos.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.util.Linkify

import io.noties.markwon.Markwon

import kotlin.math.roundToInt

import ru.noties.jlatexmath.JLatexMathAndroid
import ru.noties.jlatexmath.JLatexMathDrawable

@Suppress("LongParameterList", "NestedBlockDepth")
internal fun renderMessage(
    source: String,
    context: Context,
    px: Float,
    ink: Int,
    colors: Boolean,
    width: Int,
): MessageTypesetter.Result {
    val plan = MessageMarkup.scan(source)
    val behavior = Markwon.builder(context.applicationContext)
        .usePlugin(MarkwonInkPlugin(px, ink))
        .build()
    val out = SpannableStringBuilder(behavior.toMarkdown(plan.markdown))
    val pictures = mutableListOf<MessageTypesetter.Picture>()

    for (entry in plan.styles) {
        // indexOf finds only the first match, and a token missing from the rendered text is
        // skipped.
        val offset = out.indexOf(entry.token)
        if (offset >= 0) {
            out.replaceStyle(colors, ink, offset, entry.token.length, entry.fragment)
        }
    }

    for (entry in plan.formulas) {
        val offset = out.indexOf(entry.token)
        if (offset < 0) continue
        // A formula that converts entirely to styled text gets no image.
        val fragment = LatexTextStyles.whole(entry.tex)
        if (fragment != null) {
            out.replaceStyle(colors, ink, offset, entry.token.length, fragment)
            continue
        }
        // The raw source goes back in first, so any later continue leaves the formula readable as
        // plain text and the image spans cover exactly those characters.
        out.replace(offset, offset + entry.token.length, entry.raw)
        val (visible, requested) = MessageMarkup.withoutMathColors(entry.tex)
        // Formulas that fail the safe check, or that still hold a colour command after the
        // requested colours are split off, stay as raw text.
        if (!MessageMarkup.safe(visible) || Regex("\\\\(?:color|textcolor)\\b").containsMatchIn(visible)) continue
        val bitmap = runCatching {
            val fg = MessageTypesetter.tint(requested, ink, colors)
            val key = MessageTypesetter.Key(visible, px, fg)
            // The cache key covers the visible TeX, the size and the final colour, so the same
            // formula in another colour is rendered again. Init runs only on a cache miss.
            MessageTypesetter.bitmaps.get(key) ?: run {
                JLatexMathAndroid.init(context.applicationContext)
                val drawable = JLatexMathDrawable.builder(visible)
                    .textSize(px)
                    .color(fg)
                    .padding(3)
                    .build()
                val widthPx = drawable.intrinsicWidth
                val heightPx = drawable.intrinsicHeight
                // A failed require throws inside runCatching, which leaves the raw text. A
                // 4096x244 image passes at 999,424 pixels, while 1000x1001 fails the area limit.
                require(widthPx in 1..4096 && heightPx in 1..1024 && widthPx.toLong() * heightPx <= 1_000_000)
                val raster = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                drawable.draw(Canvas(raster))
                MessageTypesetter.bitmaps.put(key, raster)
                raster
            }
        }.getOrNull() ?: continue
        val picture = MessageTypesetter.Picture(entry.raw, bitmap)
        pictures += picture
        // Images only shrink, never grow. With width 300 and a 600px bitmap, scale is 0.5. A width
        // of zero or less counts as 1.
        val scale = minOf(1f, width.coerceAtLeast(1).toFloat() / bitmap.width)
        val image = BitmapDrawable(context.resources, bitmap).apply {
            setBounds(
                0,
                0,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            )
        }
        out.setSpan(
            ImageSpan(image, ImageSpan.ALIGN_BASELINE),
            offset,
            offset + entry.raw.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        // The tap span covers the same range as the image.
        out.setSpan(FormulaTap(picture), offset, offset + entry.raw.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    for (entry in plan.tints) {
        val open = out.indexOf(entry.start)
        val close = out.indexOf(entry.end)
        // Pairs whose end marker is missing or sits before the end of the start marker are
        // skipped.
        if (open < 0 || close < open + entry.start.length) continue
        // Deleting the end marker first keeps open valid. Removing the start marker then moves the
        // text left by its length, which gives the span end.
        out.delete(close, close + entry.end.length)
        out.delete(open, open + entry.start.length)
        if (colors) {
            out.setSpan(
                ForegroundColorSpan(MessageTypesetter.tint(entry.requested, ink, true)),
                open,
                close - entry.start.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }

    // This first pass filters link spans that came from the Markdown.
    out.sanitizeLinks()
    Linkify.addLinks(out, Linkify.WEB_URLS)
    // This second pass filters the URL spans that Linkify just added.
    out.sanitizeLinks()
    return MessageTypesetter.Result(out, pictures)
}

private fun SpannableStringBuilder.replaceStyle(
    colors: Boolean,
    ink: Int,
    offset: Int,
    length: Int,
    fragment: LatexTextStyles.Fragment,
) {
    replace(offset, offset + length, fragment.text)
    // Offsets line up only if the runs' texts join to exactly fragment.text.
    var at = offset
    for (run in fragment.runs) {
        val end = at + run.text.length
        with(run.style) {
            if (bold || italic) {
                // Bold plus italic ORs the flags into BOLD_ITALIC.
                setSpan(
                    StyleSpan((if (bold) Typeface.BOLD else Typeface.NORMAL) or (if (italic) Typeface.ITALIC else Typeface.NORMAL)),
                    at,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            if (scale != 1f) setSpan(RelativeSizeSpan(scale), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val requested = color
            // When colors is false, requested colours are dropped, but size and weight still
            // apply.
            if (colors && requested != null) {
                setSpan(ForegroundColorSpan(MessageTypesetter.tint(requested, ink, true)), at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        at = end
    }
}

private fun SpannableStringBuilder.sanitizeLinks() {
    // Every URLSpan is removed. Only URLs that pass safeUrl come back as a SafeLink over the same
    // range.
    for (span in getSpans(0, length, URLSpan::class.java)) {
        val start = getSpanStart(span)
        val end = getSpanEnd(span)
        removeSpan(span)
        if (MessageTypesetter.safeUrl(span.url)) setSpan(SafeLink(span.url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
