package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.PhoneWeatherDay
import com.ixlavio.cleos.data.TaPhoneProfile
import java.time.DayOfWeek
import java.time.ZonedDateTime

// Top-level weather-card helpers: weekday labels, sky and icon mapping,
// a fallback forecast builder, and the resolver that builds the four day items for the card.
private fun weekdayLabel(day: DayOfWeek): String = when (day) {
    DayOfWeek.MONDAY -> "周一"
    DayOfWeek.TUESDAY -> "周二"
    DayOfWeek.WEDNESDAY -> "周三"
    DayOfWeek.THURSDAY -> "周四"
    DayOfWeek.FRIDAY -> "周五"
    DayOfWeek.SATURDAY -> "周六"
    DayOfWeek.SUNDAY -> "周日"
}

private fun mapSkyAndIcon(conditionKey: String): Pair<String, String> = when (conditionKey) {
    "sunny", "starry" -> "clear" to "sun"
    "stormy" -> "storm" to "bolt"
    "rainy", "snowy" -> "rain" to "rain"
    else -> "cloudy" to "cloud"
}

private fun buildFallbackDay(offset: Int, baseTemp: Int, baseLow: Int, baseHigh: Int): PhoneWeatherDay {
    val cycle = listOf("sunny", "cloudy", "rainy", "stormy")
    // Offsets 1, 2, 3 pick rainy, stormy and sunny in turn.
    val cond = cycle[(offset + 1) % cycle.size]
    // Example: a base of 20 gives 21, 18 and 17 for offsets 1 to 3.
    val delta = when (offset) { 1 -> 1; 2 -> -2; else -> -3 }
    val t = (baseTemp + delta).coerceIn(-25, 45)
    // Low is capped at t and high is floored at t, so low <= t <= high always holds.
    val l = (baseLow + delta).coerceIn(-30, t)
    val h = (baseHigh + delta).coerceIn(t, 50)
    return PhoneWeatherDay(cond, t, l, h)
}

fun resolveWxDays(profile: TaPhoneProfile, now: ZonedDateTime): List<WxDayItem> {
    val today = resolvePhoneWeather(profile, now)
    val (todaySky, todayIcon) = mapSkyAndIcon(today.conditionKey)
    val list = ArrayList<WxDayItem>(4)
    list.add(
        WxDayItem(
            name = "今天",
            date = "今天",
            sky = todaySky,
            icon = todayIcon,
            label = today.shortLabel,
            high = today.highC,
            low = today.lowC,
            temp = today.tempC
        )
    )
    for (offset in 1..3) {
        val date = now.plusDays(offset.toLong())
        val day = date.dayOfWeek
        val dateLabel = weekdayLabel(day)
        // The list entry at index offset is used; a shorter list falls back to a day derived from
        // today's values.
        val forecast = profile.weatherForecast.getOrNull(offset)
            ?: buildFallbackDay(offset, today.tempC, today.lowC, today.highC)
        // Forecast days are normalized as at midday
        val cond = PhoneWeatherMapper.normalizeConditionKey(forecast.condition, 12)
        val (sky, icon) = mapSkyAndIcon(cond)
        var low = forecast.lowC.coerceIn(-30, forecast.tempC)
        var high = forecast.highC.coerceIn(forecast.tempC, 50)
        // This only happens when low, high and tempC are equal; a tempC of 20 becomes a range of
        // 18 to 23.
        if (high <= low) { high = forecast.tempC + 3; low = forecast.tempC - 2 }
        list.add(
            WxDayItem(
                name = dateLabel,
                date = dateLabel,
                sky = sky,
                icon = icon,
                label = PhoneWeatherMapper.labelFor(cond),
                high = high,
                low = low,
                temp = forecast.tempC.coerceIn(-25, 45)
            )
        )
    }
    return list
}
