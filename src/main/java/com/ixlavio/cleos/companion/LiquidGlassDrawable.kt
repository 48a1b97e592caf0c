/*
 * Paints rounded translucent panes and builds the preset backgrounds used for cards, input bars
 * and chat bubbles. On each draw the class paints four passes inside its bounds: a tinted fill, a
 * vertical sheen gradient, an optional inner glow stroke and a diagonal gradient rim. It reuses
 * its rects and paints, but rebuilds both gradients from the current bounds. Alpha set through
 * setAlpha is kept in paintAlpha and multiplied into the fill and glow colours' own alpha at draw
 * time. The companion functions convert dp to pixels with the caller's density and return either
 * this drawable or a platform GradientDrawable or LayerDrawable.
 */
package com.ixlavio.cleos.companion

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * Rounded glass pane: a tinted fill, a vertical sheen gradient, an optional inner
 * glow stroke and a diagonal gradient rim. [strokeWidthPx] is in pixels (callers
 * apply display density).
 */
class LiquidGlassDrawable(
    private val cornerRadiusPx: Float,
    private val fillTintColor: Int,
    private val topHighlightColor: Int,
    private val bottomSheenColor: Int,
    private val rimTopColor: Int,
    private val rimBottomColor: Int,
    private val strokeWidthPx: Float,
    private val innerGlowColor: Int = 0,
) : Drawable() {

    /**
     * These are reused on every draw so no rect is allocated per frame; rect is the stroke-centred
     * outline shared by fill, sheen and rim, and innerRect is the glow outline.
     */
    private val rect = RectF()
    private val innerRect = RectF()
    /**
     * Holds the last value passed to setAlpha, 0 to 255; draw scales the fill and glow colours'
     * own alpha by it rather than replacing that alpha.
     */
    private var paintAlpha = 255

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
    }
    /**
     * It is thicker than the rim so the glow reads as a soft band inside it; a 2 px rim gives a
     * 4.4 px glow stroke.
     */
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx * 2.2f
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Zero-size or inverted bounds draw nothing, which also keeps the gradients below from
        // being built over an empty rect.
        if (b.isEmpty) return

        // A stroke is centred on its path, so pulling the outline in by half the stroke width
        // keeps the whole rim inside bounds; every pass but the glow shares this rect so fill and
        // rim line up.
        val inset = strokeWidthPx * 0.5f
        rect.set(
            b.left + inset,
            b.top + inset,
            b.right - inset,
            b.bottom - inset,
        )

        // The radius is clamped to half the shorter side so opposite corners never overlap: a 24
        // px radius on a 100 by 40 outline becomes 20, giving a full capsule.
        val r = min(cornerRadiusPx, min(rect.width(), rect.height()) * 0.5f)

        fillPaint.color = fillTintColor
        // Setting color also sets the paint alpha from the tint, so alpha is recomputed after it;
        // ushr 24 takes the tint's alpha byte without sign extension, and a tint alpha of 222 with
        // paintAlpha 128 gives 222 * 128 / 255 = 111.
        fillPaint.alpha = (fillTintColor ushr 24) * paintAlpha / 255
        canvas.drawRoundRect(rect, r, r, fillPaint)

        // The gradient is rebuilt on each draw because it is fixed in canvas coordinates and must
        // follow the current rect; the top highlight fades to fully transparent at 45% of the
        // height, then rises to the bottom sheen colour.
        sheenPaint.shader = LinearGradient(
            rect.left,
            rect.top,
            rect.left,
            rect.bottom,
            intArrayOf(
                topHighlightColor,
                0x00000000,
                bottomSheenColor,
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, r, r, sheenPaint)

        // A zero colour is fully transparent, so it doubles as the off switch; presets that leave
        // the default get no glow pass at all.
        if (innerGlowColor != 0) {
            // Inner highlight just inside the stroke; skipped when innerGlowColor is 0.
            val insetGlow = strokeWidthPx * 1.4f
            // The glow takes its own inset from the raw bounds, 1.4 stroke widths, so its band
            // sits inside the rim rather than on it.
            innerRect.set(
                b.left + insetGlow,
                b.top + insetGlow,
                b.right - insetGlow,
                b.bottom - insetGlow,
            )
            glowPaint.color = innerGlowColor
            glowPaint.alpha = (innerGlowColor ushr 24) * paintAlpha / 255
            // Shrinking the radius by one stroke width keeps the inner outline roughly parallel to
            // the outer corner; the floor at zero covers small or square-cornered panes.
            val rGlow = (r - strokeWidthPx).coerceAtLeast(0f)
            canvas.drawRoundRect(innerRect, rGlow, rGlow, glowPaint)
        }

        // The rim is drawn last so it sits on top of the fill, sheen and glow; no stop positions
        // are given, so the two rim colours spread evenly along the gradient line.
        rimPaint.shader = LinearGradient(
            rect.left,
            rect.top,
            rect.right * 0.35f,
            rect.bottom,
            intArrayOf(rimTopColor, rimBottomColor),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, r, r, rimPaint)
    }

    /**
     * Draw overwrites the fill and glow alphas set here with values scaled from paintAlpha, while
     * the sheen and rim keep this value, which modulates their gradient shaders.
     */
    override fun setAlpha(alpha: Int) {
        paintAlpha = alpha
        fillPaint.alpha = alpha
        sheenPaint.alpha = alpha
        rimPaint.alpha = alpha
        glowPaint.alpha = alpha
        invalidateSelf()
    }

    /**
     * The filter goes to all four paints so every pass of the pane is filtered alike; null clears
     * it.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        sheenPaint.colorFilter = colorFilter
        rimPaint.colorFilter = colorFilter
        glowPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * The pane always reports translucent, since every pass may paint partly transparent colour.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

    companion object {
        /**
         * Returns a platform GradientDrawable rather than this class, so there is no sheen or rim;
         * the radius is converted from dp with the caller's density.
         */
        fun settingsCardWindowBackground(
            density: Float,
            cornerRadiusDp: Float = 24f,
            hardwareBlur: Boolean = true,
        ): android.graphics.drawable.GradientDrawable {
            return android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusDp * density
                // Lower alpha when hardware blur supplies the frost behind the card.
                setColor(if (hardwareBlur) 0x9EFFFFFF.toInt() else 0xDEFFFFFF.toInt())
            }
        }

        /** Window surface for the flat look: a white pane, more opaque without hardware blur. */
        fun flatCardWindowBackground(
            density: Float,
            cornerRadiusDp: Float = 22f,
            hardwareBlur: Boolean = true,
        ): android.graphics.drawable.GradientDrawable {
            return android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusDp * density
                setColor(if (hardwareBlur) 0xE2FFFFFF.toInt() else 0xF7FFFFFF.toInt())
            }
        }

        /** Thin dark rim for [flatCardWindowBackground], with a transparent fill. */
        fun flatCardBorder(
            density: Float,
            cornerRadiusDp: Float = 22f,
        ): android.graphics.drawable.GradientDrawable {
            return android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusDp * density
                setColor(0x00000000)
                // The stroke width is whole pixels with a floor of one: density 2.75 gives 0.6 *
                // 2.75 = 1.65, truncated to 1, and density 1 gives 0, raised to 1.
                setStroke(
                    maxOf(1, (0.6f * density).toInt()),
                    0x16000000,
                )
            }
        }

        /** Near-opaque white pane with a thin rim, for when hardware backdrop blur is unavailable. */
        fun flatCardFallbackBackground(
            density: Float,
            cornerRadiusDp: Float = 22f,
        ): android.graphics.drawable.GradientDrawable {
            return android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusDp * density
                setColor(0xF8FFFFFF.toInt())
                setStroke(maxOf(1, (0.6f * density).toInt()), 0x16000000)
            }
        }

        /** Flat surfaces: input bar in an opaque light grey. */
        fun flatInputBar(
            density: Float,
            cornerRadiusDp: Float = 20f,
        ): android.graphics.drawable.GradientDrawable {
            return android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusDp * density
                setColor(0xFFF2F3F7.toInt())
            }
        }

        /**
         * Flat chat bubbles with one tighter corner.
         *
         * [isUser] picks the corner + palette: user bubbles are near-black with the tight
         * corner at bottom right; others are light grey with it at bottom left.
         */
        fun flatBubble(
            density: Float,
            isUser: Boolean,
            cornerRadiusDp: Float = 16f,
        ): android.graphics.drawable.GradientDrawable {
            val r = cornerRadiusDp * density
            val tail = 5f * density
            return android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                // GradientDrawable reads eight values as x and y radius pairs for the top-left,
                // top-right, bottom-right and bottom-left corners, so the user array tightens the
                // bottom-right pair and the other array the bottom-left pair.
                cornerRadii =
                    if (isUser) {
                        floatArrayOf(r, r, r, r, tail, tail, r, r)
                    } else {
                        floatArrayOf(r, r, r, r, r, r, tail, tail)
                    }
                setColor(if (isUser) 0xFF181A20.toInt() else 0xFFF2F3F7.toInt())
            }
        }

        /** Rim overlay drawn on top of settings cards. */
        fun settingsCardOverlayRim(density: Float, cornerRadiusDp: Float = 24f): Drawable =
            SettingsGlassRimDrawable(density, cornerRadiusDp)

        /** Near-opaque white pane with the settings rim layered on top, for when blur is unavailable. */
        fun settingsCardFallbackBackground(
            density: Float,
            cornerRadiusDp: Float = 24f,
        ): Drawable {
            val base = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = cornerRadiusDp * density
                setColor(0xEBFFFFFF.toInt())
            }
            // LayerDrawable draws its layers in array order with the same bounds, so the rim is
            // painted over the base pane.
            return android.graphics.drawable.LayerDrawable(
                arrayOf(base, SettingsGlassRimDrawable(density, cornerRadiusDp)),
            )
        }

        /** Light glass pane with an inner glow. */
        fun lightGlass(density: Float, cornerRadiusDp: Float = 24f): LiquidGlassDrawable =
            LiquidGlassDrawable(
                cornerRadiusPx = cornerRadiusDp * density,
                fillTintColor = 0xDEFFFFFF.toInt(),
                topHighlightColor = 0x30FFFFFF,
                bottomSheenColor = 0x16FFFFFF,
                rimTopColor = 0xFAFFFFFF.toInt(),
                rimBottomColor = 0xB8FFFFFF.toInt(),
                strokeWidthPx = density * 1.2f,
                innerGlowColor = 0x26FFFFFF,
            )

        /** Translucent input pill without an inner glow. */
        fun lightInputPill(density: Float, cornerRadiusDp: Float = 24f): LiquidGlassDrawable =
            LiquidGlassDrawable(
                cornerRadiusPx = cornerRadiusDp * density,
                fillTintColor = 0x8CFFFFFF.toInt(),
                topHighlightColor = 0x34FFFFFF,
                bottomSheenColor = 0x12FFFFFF,
                rimTopColor = 0xF2FFFFFF.toInt(),
                rimBottomColor = 0x55FFFFFF,
                strokeWidthPx = density * 1.0f,
            )

        /**
         * Translucent chat bubble.
         *
         * User bubbles get a pale grey-blue tint; the others a more translucent white.
         */
        fun lightBubble(
            density: Float,
            isUser: Boolean,
            cornerRadiusDp: Float = 20f,
        ): LiquidGlassDrawable {
            // The two variants differ only in colour constants; radius and stroke width are the
            // same, and neither sets an inner glow.
            return if (isUser) {
                LiquidGlassDrawable(
                    cornerRadiusPx = cornerRadiusDp * density,
                    fillTintColor = 0xB8F3F2F8.toInt(),
                    topHighlightColor = 0x34FFFFFF,
                    bottomSheenColor = 0x12FFFFFF,
                    rimTopColor = 0xF5FFFFFF.toInt(),
                    rimBottomColor = 0x66D8D5E4,
                    strokeWidthPx = density * 0.9f,
                )
            } else {
                LiquidGlassDrawable(
                    cornerRadiusPx = cornerRadiusDp * density,
                    fillTintColor = 0xA3FFFFFF.toInt(),
                    topHighlightColor = 0x32FFFFFF,
                    bottomSheenColor = 0x10FFFFFF,
                    rimTopColor = 0xF2FFFFFF.toInt(),
                    rimBottomColor = 0x52FFFFFF,
                    strokeWidthPx = density * 0.9f,
                )
            }
        }

        /** Opaque black island shell with no sheen or stroke. */
        fun oledIsland(density: Float, cornerRadiusDp: Float = 15f): LiquidGlassDrawable =
            LiquidGlassDrawable(
                cornerRadiusPx = cornerRadiusDp * density,
                fillTintColor = 0xFF000000.toInt(),
                topHighlightColor = 0x00000000,
                bottomSheenColor = 0,
                rimTopColor = 0x00000000,
                rimBottomColor = 0x00000000,
                strokeWidthPx = 0f,
                innerGlowColor = 0,
            )
    }
}
