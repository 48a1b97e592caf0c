/*
 * A weather source whose every report call throws, so no weather lookup can reach the network.
 */
package com.ixlavio.cleos.qa

import com.ixlavio.cleos.ai.WeatherReport
import com.ixlavio.cleos.ai.WeatherSource

private class ForbiddenWeatherSource : WeatherSource {
    override suspend fun report(city: String, days: Int): WeatherReport {
        error("network forbidden")
    }
}
