package com.ixlavio.cleos.ai

/**
 * Where the weather comes from: the conditions now and a forecast of [days] days for a city.
 */
interface WeatherSource {
    suspend fun report(city: String, days: Int): WeatherReport
}
