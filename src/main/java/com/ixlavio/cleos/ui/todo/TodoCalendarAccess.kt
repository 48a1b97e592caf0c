package com.ixlavio.cleos.ui.todo

import com.ixlavio.cleos.ai.CalEvent

/**
 * The phone-calendar state + actions the date-list rail needs, bundled so they pass down as one
 * value rather than several loose lambdas/strings.
 */
data class TodoCalendarAccess(
    val events: List<CalEvent>,
    val canRead: Boolean,
    val notice: String?,
    val busy: Boolean,
    val connect: () -> Unit,
    val pickCourseFile: () -> Unit,
    val clearNotice: () -> Unit,
)
