package com.ixlavio.cleos.data

/**
 * One course calendar event.
 */
data class CourseEvent(
    val uid: String,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val zone: String,
    val location: String,
    val notes: String,
    val recurrence: String?,
    val excluded: String?,
)
