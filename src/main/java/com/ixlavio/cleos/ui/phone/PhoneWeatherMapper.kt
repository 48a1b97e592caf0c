/*
 * Turns weather inputs into one of eight condition keys and then into display data. mapWmoCode
 * derives a key from a WMO code plus optional cloud cover and precipitation, and
 * normalizeConditionKey cleans a raw condition string. labelFor and resolveVisualTheme turn a key
 * into a Chinese label and three sky colours with a border alpha. extractShortPlaceName picks a
 * short non-ASCII name from a Place. Nothing here is mutable, so calls need no order.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.ui.graphics.Color
import com.ixlavio.cleos.ai.Place

/**
 * Pure helpers: phone weather -> condition keys, labels and sky themes.
 */
object PhoneWeatherMapper {

    /**
     * Exactly the keys mapWmoCode can return; normalizeConditionKey passes these through
     * unchanged.
     */
    private val supportedKeys = setOf(
        "sunny", "cloudy", "overcast", "rainy", "stormy", "foggy", "snowy", "starry",
    )

    /** WMO weather code -> 天空主题 key */
    fun mapWmoCode(
        code: Int?,
        isDay: Boolean = true,
        cloudCover: Int? = null,
        precipitation: Double? = null,
    ): String {
        // Missing precipitation counts as 0.0, so lightRain is true and only cloud cover decides
        // codes 2 and 3; 0.05 still counts as light, 0.06 does not.
        val precip = precipitation ?: 0.0
        val lightRain = precip <= 0.05
        val sky = when (code) {
            0, 1 -> if (isDay) "sunny" else "starry"
            // Code 2 becomes clear only with light rain and a known cover of 45 or less: cover 40
            // by day gives sunny, a null cover gives cloudy.
            2 -> if (lightRain && cloudCover != null && cloudCover <= 45) {
                if (isDay) "sunny" else "starry"
            } else {
                "cloudy"
            }
            // With light rain, cover up to 35 is clear, 36 to 75 cloudy (60 gives cloudy), above
            // 75 overcast; unknown cover or heavier precipitation keeps overcast.
            3 -> when {
                lightRain && cloudCover != null && cloudCover <= 35 -> if (isDay) "sunny" else "starry"
                lightRain && cloudCover != null && cloudCover <= 75 -> "cloudy"
                lightRain && cloudCover != null -> "overcast"
                else -> "overcast"
            }
            // Only clear outcomes depend on isDay; foggy, rainy, snowy and stormy leave night
            // handling to resolveVisualTheme.
            45, 48 -> "foggy"
            51, 53, 55, 56, 57 -> "rainy"
            61, 63, 65, 66, 67 -> "rainy"
            71, 73, 75, 77 -> "snowy"
            80, 81, 82 -> "rainy"
            85, 86 -> "snowy"
            // Unlisted codes and a null code fall to else and become cloudy.
            95, 96, 99 -> "stormy"
            else -> "cloudy"
        }
        return sky
    }

    /** condition 字段归一化 */
    fun normalizeConditionKey(raw: String, hour: Int): String {
        // Trimming and lowercasing lets " Sunny " match.
        val key = raw.trim().lowercase()
        if (key in supportedKeys) return key
        if (key == "breeze") return "cloudy"
        // Other input is guessed from the hour: 6–15 sunny, 16–18 cloudy, any other value starry;
        // "haze" at hour 17 gives cloudy.
        return when (hour) {
            in 6..15 -> "sunny"
            in 16..18 -> "cloudy"
            else -> "starry"
        }
    }

    /**
     * Unknown keys share the cloudy label.
     */
    fun labelFor(conditionKey: String): String = when (conditionKey) {
        "sunny" -> "晴"
        "cloudy" -> "多云"
        "overcast" -> "阴"
        "rainy" -> "小雨"
        "stormy" -> "雷阵雨"
        "snowy" -> "小雪"
        "foggy" -> "雾"
        "starry" -> "晴夜"
        else -> "多云"
    }

    /**
     * True for blank text, one fixed placeholder name, "auto" in any case, or ASCII-only text, so
     * "Beijing" returns true while text with any non-ASCII character returns false.
     */
    fun isPlaceholderOrPinyinCity(city: String): Boolean {
        val c = city.trim()
        if (c.isEmpty() || c == "晴空市" || c.equals("auto", ignoreCase = true)) return true
        return c.all { it.code in 0..127 }
    }

    fun extractShortPlaceName(place: Place): String? {
        // A usable district is returned trimmed; the return inside let exits the whole function.
        place.district?.trim()?.takeIf { it.isNotEmpty() && !isPlaceholderOrPinyinCity(it) }?.let { return it }
        // Otherwise the area is scanned for 2–8 non-space, non-comma characters ending in an
        // administrative suffix and the last hit kept: 广东省深圳市南山区 matches 广东省深圳市, then 南山区,
        // returning 南山区.
        place.area?.trim()?.takeIf { it.isNotEmpty() && !isPlaceholderOrPinyinCity(it) }?.let { area ->
            val piece = Regex("[^\\s,，]{2,8}?(?:州市|[区县市镇州盟])")
                .findAll(area)
                .map { it.value }
                .lastOrNull()
            // Without a match the area is cut to 16 characters; null means neither field was
            // usable.
            return piece ?: area.take(16)
        }
        return null
    }

    /**
     * cloudy has no branch and uses the else palette; starry and stormy ignore isNight. Each day
     * variant has a higher borderAlpha than its night counterpart.
     */
    fun resolveVisualTheme(conditionKey: String, isNight: Boolean): WeatherVisualTheme {
        return when (conditionKey) {
            "starry" -> WeatherVisualTheme(
                skyTop = Color(0xFF0D1836),
                skyMid = Color(0xFF192B59),
                skyBottom = Color(0xFF2C4378),
                borderAlpha = 0.24f,
            )
            "stormy" -> WeatherVisualTheme(
                skyTop = Color(0xFF1E2438),
                skyMid = Color(0xFF313954),
                skyBottom = Color(0xFF4C5570),
                borderAlpha = 0.22f,
            )
            "foggy" -> if (isNight) {
                WeatherVisualTheme(
                    skyTop = Color(0xFF2A333E),
                    skyMid = Color(0xFF3F4A57),
                    skyBottom = Color(0xFF5A6674),
                    borderAlpha = 0.22f,
                )
            } else {
                WeatherVisualTheme(
                    skyTop = Color(0xFF6E7A88),
                    skyMid = Color(0xFF919CA8),
                    skyBottom = Color(0xFFB6BFC9),
                    borderAlpha = 0.30f,
                )
            }
            "rainy" -> if (isNight) {
                WeatherVisualTheme(
                    skyTop = Color(0xFF172233),
                    skyMid = Color(0xFF25344B),
                    skyBottom = Color(0xFF3B4D66),
                    borderAlpha = 0.22f,
                )
            } else {
                WeatherVisualTheme(
                    skyTop = Color(0xFF2C3E58),
                    skyMid = Color(0xFF425978),
                    skyBottom = Color(0xFF687E9C),
                    borderAlpha = 0.26f,
                )
            }
            "snowy" -> if (isNight) {
                WeatherVisualTheme(
                    skyTop = Color(0xFF23344D),
                    skyMid = Color(0xFF364E70),
                    skyBottom = Color(0xFF546F94),
                    borderAlpha = 0.26f,
                )
            } else {
                WeatherVisualTheme(
                    skyTop = Color(0xFF5E83AE),
                    skyMid = Color(0xFF88ABD0),
                    skyBottom = Color(0xFFBFD6EC),
                    borderAlpha = 0.34f,
                )
            }
            "sunny" -> if (isNight) {
                // Same values as starry, so a sunny key at night looks like a clear night.
                WeatherVisualTheme(
                    skyTop = Color(0xFF0D1836),
                    skyMid = Color(0xFF192B59),
                    skyBottom = Color(0xFF2C4378),
                    borderAlpha = 0.24f,
                )
            } else {
                WeatherVisualTheme(
                    skyTop = Color(0xFF1A66E0),
                    skyMid = Color(0xFF3E92F5),
                    skyBottom = Color(0xFF7DC2FC),
                    borderAlpha = 0.30f,
                )
            }
            "overcast" -> if (isNight) {
                WeatherVisualTheme(
                    skyTop = Color(0xFF141D2E),
                    skyMid = Color(0xFF202C42),
                    skyBottom = Color(0xFF3A465C),
                    borderAlpha = 0.22f,
                )
            } else {
                WeatherVisualTheme(
                    skyTop = Color(0xFF5B6878),
                    skyMid = Color(0xFF788697),
                    skyBottom = Color(0xFF9CA8B7),
                    borderAlpha = 0.28f,
                )
            }
            else -> if (isNight) {
                // Night fallback for cloudy and unrecognised keys.
                WeatherVisualTheme(
                    skyTop = Color(0xFF1C2A45),
                    skyMid = Color(0xFF2B3D60),
                    skyBottom = Color(0xFF4A5E80),
                    borderAlpha = 0.24f,
                )
            } else {
                // Daytime palette for cloudy and unrecognised keys.
                WeatherVisualTheme(
                    skyTop = Color(0xFF4D7DC4),
                    skyMid = Color(0xFF75A0D8),
                    skyBottom = Color(0xFFAFC8E8),
                    borderAlpha = 0.28f,
                )
            }
        }
    }
}
