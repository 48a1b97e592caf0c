/*
 * Starts a rest-phase session that carries over the last session's title and task.
 */
package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.focus.FocusSession

suspend fun startRestSession(c: AppContainer, last: FocusSession) {
    // Both minutes and rest take restMinutes, so a 5-minute rest runs for 5 minutes.
    c.focus.start(
        title = (last.title),
        taskId = (last.taskId),
        minutes = last.restMinutes,
        rest = last.restMinutes,
        phase = "rest",
    )
}
