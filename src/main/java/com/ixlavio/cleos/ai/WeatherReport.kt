package com.ixlavio.cleos.ai

import com.ixlavio.cleos.ui.phone.PhoneWeatherMapper
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * The weather of one place: the conditions now and one [Day] per forecast day, today first.
 * Codes are WMO weather codes; temperatures are degrees Celsius.
 */
data class WeatherReport(
    val city: String,
    val region: String,
    val code: Int,
    val isDay: Boolean,
    val tempC: Double,
    val feelsLikeC: Double,
    val humidity: Int,
    val cloudCover: Int,
    val precipitationMm: Double,
    val windKmh: Double,
    val days: List<Day>,
) {
    data class Day(val date: LocalDate, val code: Int, val lowC: Double, val highC: Double, val rainChance: Int)

    /** The report as the get_weather tool answers it. */
    fun text(): String = buildString {
        val now = PhoneWeatherMapper.labelFor(PhoneWeatherMapper.mapWmoCode(code, isDay, cloudCover, precipitationMm))
        append("$city（$region）现在$now，${tempC.roundToInt()}°C，体感${feelsLikeC.roundToInt()}°C，")
        append("湿度$humidity%，风速${windKmh.roundToInt()} km/h。")
        days.forEach {
            append("\n${it.date.monthValue}月${it.date.dayOfMonth}日：")
            append(PhoneWeatherMapper.labelFor(PhoneWeatherMapper.mapWmoCode(it.code)))
            append("，${it.lowC.roundToInt()}~${it.highC.roundToInt()}°C，降水概率${it.rainChance}%")
        }
    }
}
