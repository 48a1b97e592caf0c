package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.focus.FocusSession

suspend fun startRestSession(c: AppContainer, last: FocusSession) {
    // The rest session reuses last's title and task, and restMinutes sets both its length and
    // rest.
    c.focus.start(
        title = (last.title),
        todoId = (last.taskId),
        minutes = last.restMinutes,
        restMinutes = last.restMinutes,
        kind = "rest",
    )
}
