/*
 * Builds a one-line public activity entry from the user's trimmed name, a normalized weather
 * label, the city and the temperature, and records it.
 */
package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.AppContainer

/**
 * Records a public world-activity entry when the user changes a phone's
 * weather card.
 */
internal class WeatherCardEditLog(
    private val c: AppContainer,
    private val city: String,
    private val temp: Int,
    private val cond: String,
    private val taName: String,
) {
    suspend fun run() {
        // A blank user name falls back to a fixed placeholder.
        val userName = c.settings.current().userName.trim().ifEmpty { "对方" }
        val weather = PhoneWeatherMapper.labelFor(PhoneWeatherMapper.normalizeConditionKey(cond, 12))
        c.worldActivity.recordPublic(
            0L,
            userName,
            "phone_weather_edit",
            "把${taName}手机的天气卡片改成了「$city · $weather ${temp}°」",
        )
    }
}
