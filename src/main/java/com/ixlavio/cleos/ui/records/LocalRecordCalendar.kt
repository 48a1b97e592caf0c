/*
 * Composition local carrying the records calendar controller. Reading it where no provider has set
 * a value throws IllegalStateException.
 */
package com.ixlavio.cleos.ui.records

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalRecordCalendar: ProvidableCompositionLocal<RecordCalendarController> = staticCompositionLocalOf<RecordCalendarController> {
    error("Records calendar is not provided")
}
