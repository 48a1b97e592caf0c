package com.ixlavio.cleos.ui.todo

import androidx.compose.material3.SnackbarHostState

import com.ixlavio.cleos.data.db.TodoEntity

import kotlinx.coroutines.CoroutineScope

/** A callback that deletes a todo with an Undo snackbar. */
fun deleteWithUndoAction(
    vm: TodoViewModel,
    scopeCompanionId: Long?,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
): (TodoEntity) -> Unit = { todo -> deleteWithUndo(vm, scopeCompanionId, scope, snackbar, todo) }
