package com.ixlavio.cleos.ai

import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Weather from Open-Meteo: the city is looked up with its geocoding API, then the forecast API
 * gives the current conditions and the daily forecast at those coordinates. No key is needed.
 */
class OpenMeteo(http: OkHttpClient) : WeatherSource {
    private val client = http.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()

    /** [days] is held to 1–7. Throws IllegalArgumentException for a city the service doesn't know. */
    override suspend fun report(city: String, days: Int): WeatherReport {
        val place = get(
            "https://geocoding-api.open-meteo.com/v1/search".toHttpUrl().newBuilder()
                .addQueryParameter("name", city.trim()).addQueryParameter("count", "1")
                .addQueryParameter("language", "zh").addQueryParameter("format", "json").build().toString(),
        )["results"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: throw IllegalArgumentException("没有找到城市“${city.trim()}”")
        val forecast = get(
            "https://api.open-meteo.com/v1/forecast".toHttpUrl().newBuilder()
                .addQueryParameter("latitude", place.number("latitude").toString())
                .addQueryParameter("longitude", place.number("longitude").toString())
                .addQueryParameter("current", "temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,is_day,cloud_cover,precipitation,wind_speed_10m")
                .addQueryParameter("daily", "weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max")
                .addQueryParameter("timezone", "auto")
                .addQueryParameter("forecast_days", days.coerceIn(1, 7).toString()).build().toString(),
        )
        val now = forecast.getValue("current").jsonObject
        val daily = forecast.getValue("daily").jsonObject
        fun column(name: String) = daily.getValue(name).jsonArray
        return WeatherReport(
            city = place.text("name"),
            region = listOf(place.text("admin1"), place.text("country")).filter { it.isNotEmpty() }.distinct().joinToString(" "),
            code = now.number("weather_code").toInt(),
            isDay = now.number("is_day") == 1.0,
            tempC = now.number("temperature_2m"),
            feelsLikeC = now.number("apparent_temperature"),
            humidity = now.number("relative_humidity_2m").toInt(),
            cloudCover = now.number("cloud_cover").toInt(),
            precipitationMm = now.number("precipitation"),
            windKmh = now.number("wind_speed_10m"),
            days = column("time").indices.map { i ->
                WeatherReport.Day(
                    date = LocalDate.parse(column("time")[i].jsonPrimitive.content),
                    code = column("weather_code")[i].jsonPrimitive.intOrNull ?: 0,
                    lowC = column("temperature_2m_min")[i].jsonPrimitive.double,
                    highC = column("temperature_2m_max")[i].jsonPrimitive.double,
                    rainChance = column("precipitation_probability_max")[i].jsonPrimitive.intOrNull ?: 0,
                )
            },
        )
    }

    private suspend fun get(url: String): JsonObject =
        client.fetch(Request.Builder().url(url).header("Accept", "application/json").build()) { response ->
            if (!response.isSuccessful) throw IOException("天气服务暂时不可用（HTTP ${response.code}）")
            Json.parseToJsonElement(requireNotNull(response.body).string()).jsonObject
        }

    private fun JsonObject.number(key: String) = getValue(key).jsonPrimitive.double

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
}
