package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.PhoneWeatherDay

/** 同步来的天气快照。 */
data class SyncedPhoneWeather(
    val city: String,
    val conditionKey: String,
    val tempC: Int,
    val lowC: Int,
    val highC: Int,
    val forecast: List<PhoneWeatherDay> = emptyList(),
)
