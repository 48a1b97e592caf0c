/*
 * One day's weather: a condition name and the current, low and high temperatures in Celsius.
 */
package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneWeatherDay(
    val condition: String = "cloudy",
    val tempC: Int = 20,                 // 当前气温（摄氏度）
    val lowC: Int = 18,
    val highC: Int = 24,
)
