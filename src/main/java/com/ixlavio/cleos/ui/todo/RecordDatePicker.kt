package com.ixlavio.cleos.ui.todo

import com.ixlavio.cleos.ui.records.RecordCalendarState

import java.time.LocalDate

/** Passes a picked date on to the record calendar. */
fun recordDatePicker(state: RecordCalendarState): (LocalDate) -> Unit =
    { date -> state.pick(date) }
