package com.ixlavio.cleos.ui.focus

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.data.db.TodoEntity

suspend fun completeTodo(c: AppContainer, todo: TodoEntity) {
    c.focus.completeTask(todo.id)
}
