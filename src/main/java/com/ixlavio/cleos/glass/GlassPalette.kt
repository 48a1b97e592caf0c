package com.ixlavio.cleos.glass

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The colours and glass styles every surface reads; built by [glassPalette] for a dark or a light
 * wallpaper and provided by the theme through [LocalGlassPalette].
 */
@Immutable
data class GlassPalette(
    val dark: Boolean,
    val content: Color,
    val contentSecondary: Color,
    val contentTertiary: Color,
    val accent: Color,
    val accentContent: Color,
    val mineContent: Color,
    val error: Color,
    val inputBackground: Color,
    val card: GlassStyle,
    val notice: GlassStyle,
    val bubble: GlassStyle,
    val input: GlassStyle,
    val topBar: GlassStyle,
    val topBarTitle: GlassStyle,
    val tabBar: GlassStyle,
    val lens: GlassStyle,
    val lensPressed: GlassStyle,
    val accentSurface: GlassStyle,
) {
    companion object {
        /** A fixed rust red for destructive actions, the same on every palette. */
        val Rust = Color(0xFFB5482E)
    }
}

/** One glass style: [tint] at [alpha] over a blur of [blur] dp. */
private fun glass(tint: Color, alpha: Float, blur: Float, shadowAlpha: Float) = GlassStyle(
    blur = blur.dp,
    refraction = 8.dp,
    bevel = 6.dp,
    dispersion = 0f,
    tint = tint.copy(alpha = alpha),
    saturation = 1.4f,
    lift = 0f,
    highlight = .3f,
    shadowAlpha = shadowAlpha,
)

/**
 * The palette for a dark or light wallpaper. [tint] colours the glass (the wallpaper's hue when
 * auto tint is on); [accent] marks selection and primary actions.
 */
fun glassPalette(
    dark: Boolean,
    tint: Color = if (dark) Color(0xFF1C1C22) else Color.White,
    accent: Color = if (dark) Color(0xFF8AB4FF) else Color(0xFF2A64D6),
): GlassPalette {
    val ink = if (dark) Color.White else Color(0xFF16161A)
    return GlassPalette(
        dark = dark,
        content = ink,
        contentSecondary = ink.copy(alpha = .68f),
        contentTertiary = ink.copy(alpha = .46f),
        accent = accent,
        accentContent = accent,
        mineContent = Color.White,
        error = if (dark) Color(0xFFFF8A80) else Color(0xFFD32F2F),
        inputBackground = ink.copy(alpha = .06f),
        card = glass(tint, if (dark) .46f else .58f, 14f, .12f),
        notice = glass(tint, if (dark) .36f else .46f, 12f, .10f),
        bubble = glass(tint, if (dark) .40f else .66f, 10f, .08f),
        input = glass(tint, if (dark) .30f else .44f, 10f, .06f),
        topBar = glass(tint, if (dark) .40f else .52f, 16f, .10f),
        topBarTitle = glass(tint, if (dark) .44f else .60f, 16f, .10f),
        tabBar = glass(tint, if (dark) .50f else .62f, 18f, .16f),
        lens = glass(accent, .18f, 4f, 0f),
        lensPressed = glass(accent, .30f, 8f, .10f),
        accentSurface = glass(accent, .88f, 0f, .18f),
    )
}

/** The palette of the surrounding theme; a light palette until a theme provides one. */
val LocalGlassPalette = staticCompositionLocalOf { glassPalette(dark = false) }
