/*
 * Bundles the calendar date state, a nullable mode flag and its change callback.
 */
package com.ixlavio.cleos.ui.records

data class RecordCalendarController(
    val dates: RecordCalendarState,
    val calendar: Boolean?,
    val onMode: (Boolean) -> Unit,
)
