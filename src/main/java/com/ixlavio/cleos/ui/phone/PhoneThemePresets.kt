/*
 * Defines a fixed catalogue of six color themes and a lookup from an index to a theme. Each
 * entry's index equals its position in the list, which is what lets of treat an index as a list
 * position. The fallback in of means any index, known or not, still yields a preset.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.ui.graphics.Color

/**
 * As an object, the list is built once, on first access, and every caller shares that same list.
 */
object PhoneThemePresets {
    /**
     * Order matters: of looks up by list position, not by the index field. Inserting, removing or
     * reordering an entry must keep each index equal to its position, or of(n) would return a
     * preset whose index differs from n. Every preset fills the same roles twice, once with the
     * light fields and once with the dark fields.
     */
    val all: List<PhoneThemePreset> = listOf(
        PhoneThemePreset(
            index = 0,
            name = "默认",
            swatchLight = Color(0xFFDCEAFB),
            swatchDark = Color(0xFF28204D),
            topLight = Color(0xFFFCE7E3),
            midLight = Color(0xFFE9E3FA),
            bottomLight = Color(0xFFDCEAFB),
            blobALight = Color(0xFFFFA98E),
            blobBLight = Color(0xFFAE9BFF),
            blobCLight = Color(0xFF7CC8FF),
            topDark = Color(0xFF16122E),
            midDark = Color(0xFF111A33),
            bottomDark = Color(0xFF0B1426),
            blobADark = Color(0xFF6B45FF),
            blobBDark = Color(0xFF1DB6A6),
            blobCDark = Color(0xFF3A78FF)
        ),
        PhoneThemePreset(
            index = 1,
            name = "浅蓝",
            swatchLight = Color(0xFFD7F2FF),
            swatchDark = Color(0xFF173D5C),
            topLight = Color(0xFFF3FAFF),
            midLight = Color(0xFFE5F4FF),
            bottomLight = Color(0xFFECF8FC),
            blobALight = Color(0xFF7AD6FF),
            blobBLight = Color(0xFFA7C7FF),
            blobCLight = Color(0xFF8EF4E6),
            topDark = Color(0xFF091626),
            midDark = Color(0xFF0E233B),
            bottomDark = Color(0xFF081422),
            blobADark = Color(0xFF249EFF),
            blobBDark = Color(0xFF476BFF),
            blobCDark = Color(0xFF1ED6C3)
        ),
        PhoneThemePreset(
            index = 2,
            name = "淡紫",
            swatchLight = Color(0xFFE7DEFF),
            swatchDark = Color(0xFF3C2769),
            topLight = Color(0xFFF9F5FF),
            midLight = Color(0xFFEEE8FF),
            bottomLight = Color(0xFFE4F4FF),
            blobALight = Color(0xFFC19EFF),
            blobBLight = Color(0xFFFFA5D8),
            blobCLight = Color(0xFF7FD9FF),
            topDark = Color(0xFF150E2B),
            midDark = Color(0xFF1E173B),
            bottomDark = Color(0xFF0E1B31),
            blobADark = Color(0xFF8B54FF),
            blobBDark = Color(0xFFFF4EA6),
            blobCDark = Color(0xFF2CB5FF)
        ),
        PhoneThemePreset(
            index = 3,
            name = "薄荷",
            swatchLight = Color(0xFFD0FAF0),
            swatchDark = Color(0xFF124646),
            topLight = Color(0xFFF2FCFA),
            midLight = Color(0xFFE1F8F3),
            bottomLight = Color(0xFFE6F4FF),
            blobALight = Color(0xFF67E8D0),
            blobBLight = Color(0xFF7ACBFF),
            blobCLight = Color(0xFFA8F2C6),
            topDark = Color(0xFF071B1E),
            midDark = Color(0xFF0C2A2E),
            bottomDark = Color(0xFF091B29),
            blobADark = Color(0xFF14C9AD),
            blobBDark = Color(0xFF278BFF),
            blobCDark = Color(0xFF30BA82)
        ),
        PhoneThemePreset(
            index = 4,
            name = "浅粉",
            swatchLight = Color(0xFFFFDFEC),
            swatchDark = Color(0xFF4F2242),
            topLight = Color(0xFFFFF6F9),
            midLight = Color(0xFFFCEAF3),
            bottomLight = Color(0xFFF1EBFF),
            blobALight = Color(0xFFFF9EC7),
            blobBLight = Color(0xFFC9A6FF),
            blobCLight = Color(0xFFFFC5B2),
            topDark = Color(0xFF210F1E),
            midDark = Color(0xFF2C152B),
            bottomDark = Color(0xFF161129),
            blobADark = Color(0xFFEB4B8F),
            blobBDark = Color(0xFF9359FF),
            blobCDark = Color(0xFFFF7A6B)
        ),
        PhoneThemePreset(
            index = 5,
            name = "雾蓝",
            swatchLight = Color(0xFFD9E6FF),
            swatchDark = Color(0xFF15244F),
            topLight = Color(0xFFF3F7FF),
            midLight = Color(0xFFE4EEFF),
            bottomLight = Color(0xFFE9FBF8),
            blobALight = Color(0xFF7CA7FF),
            blobBLight = Color(0xFF6AE8D8),
            blobCLight = Color(0xFFB39DFF),
            topDark = Color(0xFF070D1F),
            midDark = Color(0xFF0E1B38),
            bottomDark = Color(0xFF061624),
            blobADark = Color(0xFF3B6EFF),
            blobBDark = Color(0xFF12D1B8),
            blobCDark = Color(0xFF8452FF)
        ),
    )

    /**
     * getOrElse covers both ends of the range. of(3) returns the fourth entry, whose index is 3.
     * of(6), of(100) and of(-1) all fall outside positions 0 to 5, so each returns the first
     * preset, index 0, instead of throwing.
     */
    fun of(index: Int): PhoneThemePreset = all.getOrElse(index) { all.first() }
}
