package com.ixlavio.cleos.ui.todo

import com.ixlavio.cleos.data.db.TodoEntity

/** Pending and done todos, and whether they have been loaded. */
data class TodoState(
    val pending: List<TodoEntity> = emptyList(),
    val done: List<TodoEntity> = emptyList(),
    val loaded: Boolean = false,
)
