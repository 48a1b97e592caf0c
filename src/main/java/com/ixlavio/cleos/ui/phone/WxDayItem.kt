/*
 * Immutable value holding one forecast day's labels, sky and icon keys, and temperatures.
 */
package com.ixlavio.cleos.ui.phone

data class WxDayItem(
    val dayLabel: String,
    val tabLabel: String,
    val skyKey: String,
    val iconKey: String,
    val conditionLabel: String,
    val tempC: Int,
    val highC: Int,
    val lowC: Int,
)
