/*
 * Holds one color theme: an index, a name, a light and a dark swatch, and for each mode top, mid
 * and bottom colors plus three blob colors.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.ui.graphics.Color

data class PhoneThemePreset(
    val index: Int,
    val name: String,
    val swatchLight: Color,
    val swatchDark: Color,
    val topLight: Color,
    val midLight: Color,
    val bottomLight: Color,
    val blobALight: Color,
    val blobBLight: Color,
    val blobCLight: Color,
    val topDark: Color,
    val midDark: Color,
    val bottomDark: Color,
    val blobADark: Color,
    val blobBDark: Color,
    val blobCDark: Color
)
