/*
 * Starts a focus session from UI state, then clears the chosen companion.
 */
package com.ixlavio.cleos.ui.focus

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.TodoEntity

suspend fun startFocus(
    c: AppContainer,
    taskId: Long?,
    focusMinutes: Int?,
    restMinutes: Int?,
    title: MutableState<String>,
    todos: State<List<TodoEntity>>,
    companionId: MutableState<Long?>,
): Unit {
    c.focus.start(
        title = title.value,
        taskId = taskId?.takeIf { id -> todos.value.any { it.id == id } },
        minutes = requireNotNull(focusMinutes),
        rest = requireNotNull(restMinutes),
        companionId = companionId.value,
    )
    // This line is reached only if start returns normally, so a throwing start leaves the
    // companion selected.
    companionId.value = null
}
