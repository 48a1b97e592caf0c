package com.ixlavio.cleos.ai

import java.time.LocalTime

/** Aggregated "when does he say something": earliest and latest time said, and a day count. */
data class Habits(
    val firstSaid: LocalTime?,
    val lastSaid: LocalTime?,
    val days: Int,
)
