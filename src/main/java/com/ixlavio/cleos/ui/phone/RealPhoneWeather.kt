package com.ixlavio.cleos.ui.phone

import android.content.Context
import com.ixlavio.cleos.ai.OpenMeteo
import com.ixlavio.cleos.ai.PhoneLocation
import com.ixlavio.cleos.data.PhoneWeatherDay
import kotlin.math.roundToInt
import okhttp3.OkHttpClient

private val weather by lazy { OpenMeteo(OkHttpClient()) }

/**
 * Real weather for the phone's weather card: for the place the phone is in when [tryLocate] finds
 * one, else for [city]; today and the next three days. Null when there is no city or the weather
 * can't be fetched.
 */
suspend fun fetchRealPhoneWeather(context: Context, city: String, tryLocate: Boolean): SyncedPhoneWeather? {
    val located = if (tryLocate) {
        runCatching { PhoneLocation(context).here() }.getOrNull()?.let(PhoneWeatherMapper::extractShortPlaceName)
    } else null
    val name = located ?: city.trim().ifEmpty { return null }
    val report = runCatching { weather.report(name, 4) }.getOrNull() ?: return null
    val forecast = report.days.map {
        PhoneWeatherDay(
            condition = PhoneWeatherMapper.mapWmoCode(it.code),
            tempC = ((it.lowC + it.highC) / 2).roundToInt(),
            lowC = it.lowC.roundToInt(),
            highC = it.highC.roundToInt(),
        )
    }
    val tempC = report.tempC.roundToInt()
    return SyncedPhoneWeather(
        city = name,
        conditionKey = PhoneWeatherMapper.mapWmoCode(report.code, report.isDay, report.cloudCover, report.precipitationMm),
        tempC = tempC,
        lowC = forecast.firstOrNull()?.lowC ?: tempC,
        highC = forecast.firstOrNull()?.highC ?: tempC,
        forecast = forecast,
    )
}
