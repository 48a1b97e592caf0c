package com.ixlavio.cleos.ui.todo

import androidx.compose.runtime.MutableState

import com.ixlavio.cleos.data.db.TodoEntity

import kotlinx.coroutines.delay

/** Hides a leaving todo, then removes it from the leaving list.
 *
 *  @param motion  Whether to wait between the steps; when false every delay is zero.
 */
suspend fun animateRemoval(
    motion: Boolean,
    todo: TodoEntity,
    hiding: MutableState<Set<Long>>,
    leaving: MutableState<List<LeavingTodo>>,
) {
    delay(if (motion) 200L else 0L)
    hiding.value = hiding.value + todo.id // mark it as hiding
    delay(if (motion) 220L else 0L)
    leaving.value = leaving.value.filter { it.todo.id != todo.id } // drop it from the list
    hiding.value = hiding.value - todo.id
}
