/*
 * Snapshot of the battery level and charging flags, with a transition that defaults to None.
 */
package com.ixlavio.cleos.data

data class PhoneBatteryState(
    val level: Int,
    val charging: Boolean,
    val full: Boolean,
    val transition: BatteryTransition = BatteryTransition.None,
)
