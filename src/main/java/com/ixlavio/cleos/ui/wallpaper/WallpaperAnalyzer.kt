package com.ixlavio.cleos.ui.wallpaper

import android.graphics.Bitmap
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * The tone of a wallpaper: whether it reads [dark], the [hue] (degrees) and [chroma] (0–1) of its
 * average colour, and the luminance of its darker ([trough]) and lighter ([peak]) tenth.
 */
data class WallpaperTone(
    val dark: Boolean,
    val hue: Float,
    val chroma: Float,
    val trough: Float,
    val peak: Float,
)

object WallpaperAnalyzer {
    /** Reads every pixel of a (small) bitmap. */
    fun analyze(bitmap: Bitmap): WallpaperTone {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val lum = FloatArray(pixels.size)
        var a = 0.0
        var b = 0.0
        pixels.forEachIndexed { i, p ->
            val r = (p shr 16 and 0xFF) / 255f
            val g = (p shr 8 and 0xFF) / 255f
            val bl = (p and 0xFF) / 255f
            lum[i] = .2126f * r + .7152f * g + .0722f * bl
            // Opponent axes of the colour; their average gives the mean hue and chroma.
            a += r - (g + bl) / 2f
            b += (g - bl) * .866f
        }
        val n = pixels.size.coerceAtLeast(1)
        a /= n
        b /= n
        lum.sort()
        val mean = if (lum.isEmpty()) .5f else lum.average().toFloat()
        val hue = ((Math.toDegrees(atan2(b, a)) + 360.0) % 360.0).toFloat()
        return WallpaperTone(
            dark = mean < .5f,
            hue = hue,
            chroma = sqrt(a * a + b * b).toFloat().coerceIn(0f, 1f),
            trough = lum.getOrElse(lum.size / 10) { mean },
            peak = lum.getOrElse(lum.size * 9 / 10) { mean },
        )
    }
}
