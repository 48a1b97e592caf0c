package com.ixlavio.cleos.ai

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reaches the weather stand-in (stubs/start) under the real host names. */
class OpenMeteoTest {
    private val weather = OpenMeteo(OkHttpClient())

    @Test
    fun reportsTheCityNowAndTheDaysAsked() = runBlocking {
        val report = weather.report(" 杭州 ", 9)
        assertEquals("杭州", report.city)
        assertEquals(7, report.days.size)
        assertTrue(report.days.all { it.lowC <= it.highC })
        assertTrue(report.text(), report.text().startsWith("杭州（") && report.text().lines().size == 8)
    }

    @Test(expected = IllegalArgumentException::class)
    fun anUnknownCityIsRefused() {
        runBlocking { weather.report("  ", 3) }
    }
}
