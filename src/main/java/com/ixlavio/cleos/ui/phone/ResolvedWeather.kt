/*
 * Holds a condition key, its label, temperatures and night flag.
 */
package com.ixlavio.cleos.ui.phone

data class ResolvedWeather(
    val conditionKey: String,
    val shortLabel: String,
    val tempC: Int,
    val highC: Int,
    val lowC: Int,
    val isNight: Boolean = false,
)
