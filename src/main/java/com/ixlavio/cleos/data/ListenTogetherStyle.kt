/*
 * Holds the theme and frame keys with their display labels, and maps stored raw keys back to a
 * known key.
 */
package com.ixlavio.cleos.data

object ListenTogetherStyle {
    const val THEME_CURRENT = "current"
    const val THEME_DAY = "day"
    const val THEME_NIGHT = "night"

    const val FRAME_NONE = "none"
    const val FRAME_GLASS_HALO = "glass_halo"
    const val FRAME_VINYL = "vinyl"
    const val FRAME_CAT_EARS = "cat_ears"
    const val FRAME_STARLIGHT = "starlight"
    const val FRAME_HEART_LACE = "heart_lace"

    val THEMES = listOf(
        THEME_CURRENT to "当前风格",
        THEME_DAY to "白天",
        THEME_NIGHT to "黑夜"
    )

    val FRAMES = listOf(
        FRAME_NONE to "无框",
        FRAME_GLASS_HALO to "琉璃光环",
        FRAME_VINYL to "黑胶唱片",
        FRAME_CAT_EARS to "猫耳轻环",
        FRAME_STARLIGHT to "星光流萤",
        FRAME_HEART_LACE to "心动双环"
    )

    /**
     * Any key not listed in THEMES, such as a stale or empty value, falls back to THEME_CURRENT.
     */
    fun normalizeTheme(raw: String): String =
        if (THEMES.any { it.first == raw }) raw else THEME_CURRENT

    /**
     * Unknown frames fall back to FRAME_NONE.
     */
    fun normalizeFrame(raw: String): String =
        if (FRAMES.any { it.first == raw }) raw else FRAME_NONE
}
