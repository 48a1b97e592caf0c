package com.ixlavio.cleos.ui.todo

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.data.db.TodoEntity

/** Saves the draft, then asks the app to open focus for the todo. */
suspend fun saveAndFocus(c: AppContainer, draft: TodoEntity, todo: TodoEntity) {
    // Upsert completes before focus is requested, so the draft is stored first.
    c.db.todos().upsert(draft)
    c.opening.value = Opening.Focus(todo.id)
}
